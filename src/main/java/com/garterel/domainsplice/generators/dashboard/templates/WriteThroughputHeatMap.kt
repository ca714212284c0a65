/*
 * Builds the "Write Throughput" heat map by delegating to GroupDetailsDashboard.heatMapConfig with
 * the metric key "storage|write_average" and the green-to-red percent color option.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

class WriteThroughputHeatMap(private val groupDetailsDashboard: GroupDetailsDashboard,
                             private val hierarchy: HierarchyConfiguration,
                             private val resourceConfigurationType: ResourceTypeConfiguration,
                             private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {
    override fun invoke(dashboardPresentation: Json.Object) {
        // Each invocation configures only the presentation object it is given. Calling it on a
        // second object repeats the same configuration there.
        groupDetailsDashboard.heatMapConfig(dashboardPresentation,
                hierarchy,
                resourceConfigurationType,
                "Write Throughput",
                "storage|write_average",
                GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT,
                dashboard::resourceKindEntry)
    }
}
