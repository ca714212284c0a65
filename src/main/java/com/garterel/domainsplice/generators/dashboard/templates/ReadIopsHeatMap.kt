/*
 * Builds the "Read IOPS" heat map by delegating to GroupDetailsDashboard.heatMapConfig with the
 * metric key "storage|numberReadAveraged_average". Each call reuses the hierarchy, resource type
 * configuration and dashboard given at construction and adds no state of its own.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

class ReadIopsHeatMap(private val groupDetailsDashboard: GroupDetailsDashboard,
                      private val hierarchy: HierarchyConfiguration,
                      private val resourceConfigurationType: ResourceTypeConfiguration,
                      private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {
    override fun invoke(dashboardPresentation: Json.Object) {
        // Passing the method reference lets heatMapConfig turn each resource type into a kind
        // entry string without holding the dashboard itself.
        groupDetailsDashboard.heatMapConfig(dashboardPresentation,
                hierarchy,
                resourceConfigurationType,
                "Read IOPS",
                "storage|numberReadAveraged_average",
                GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT,
                dashboard::resourceKindEntry)
    }
}
