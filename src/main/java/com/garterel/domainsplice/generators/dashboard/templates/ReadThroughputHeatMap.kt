/*
 * Builds the "Read Throughput" heat map by delegating to GroupDetailsDashboard.heatMapConfig with
 * the metric key "storage|read_average" and a resource-kind lookup from the dashboard.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

class ReadThroughputHeatMap(private val groupDetailsDashboard: GroupDetailsDashboard,
                            private val hierarchy: HierarchyConfiguration,
                            private val resourceConfigurationType: ResourceTypeConfiguration,
                            private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {
    override fun invoke(dashboardPresentation: Json.Object) {
        // The title and metric key are fixed here, so renaming the chart or switching its metric
        // means editing these two literals only. The color option matches the one the other heat
        // maps in this package pass.
        groupDetailsDashboard.heatMapConfig(dashboardPresentation,
                hierarchy,
                resourceConfigurationType,
                "Read Throughput",
                "storage|read_average",
                GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT,
                dashboard::resourceKindEntry)
    }
}
