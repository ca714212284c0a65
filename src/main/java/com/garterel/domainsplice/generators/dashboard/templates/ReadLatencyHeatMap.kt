/*
 * Builds the "Read Latency" heat map by handing the presentation to
 * GroupDetailsDashboard.heatMapConfig with the metric key "storage|totalReadLatency_average" and
 * the green-to-red percent color option.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

/**
 * Implementing (Json.Object) -> Unit lets an instance be passed wherever a presentation callback
 * is expected, then be called as a function.
 */
class ReadLatencyHeatMap(private val groupDetailsDashboard: GroupDetailsDashboard,
                         private val hierarchy: HierarchyConfiguration,
                         private val resourceConfigurationType: ResourceTypeConfiguration,
                         private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {
    override fun invoke(dashboardPresentation: Json.Object) {
        groupDetailsDashboard.heatMapConfig(dashboardPresentation,
                hierarchy,
                resourceConfigurationType,
                "Read Latency",
                "storage|totalReadLatency_average",
                GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT,
                dashboard::resourceKindEntry)
    }
}
