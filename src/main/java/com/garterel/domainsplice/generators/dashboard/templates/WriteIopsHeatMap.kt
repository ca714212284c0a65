/*
 * Builds the "Write IOPS" heat map by delegating to GroupDetailsDashboard.heatMapConfig with the
 * metric key "storage|numberWriteAveraged_average". The four constructor values are forwarded
 * unchanged on every call.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

class WriteIopsHeatMap(private val groupDetailsDashboard: GroupDetailsDashboard,
                       private val hierarchy: HierarchyConfiguration,
                       private val resourceConfigurationType: ResourceTypeConfiguration,
                       private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {
    override fun invoke(dashboardPresentation: Json.Object) {
        // Argument order matters: presentation, hierarchy, type configuration, title, metric key,
        // color option, then the resource-kind lookup.
        groupDetailsDashboard.heatMapConfig(dashboardPresentation,
                hierarchy,
                resourceConfigurationType,
                "Write IOPS",
                "storage|numberWriteAveraged_average",
                GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT,
                dashboard::resourceKindEntry)
    }
}
