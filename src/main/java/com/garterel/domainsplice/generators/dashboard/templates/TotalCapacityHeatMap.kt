/*
 * Configures a total-capacity heat map in a dashboard JSON object by calling
 * GroupDetailsDashboard.heatMapConfig with the stored hierarchy and resource-type settings and a
 * fixed title, key and color scheme. The instance is itself a (Json.Object) -> Unit builder block.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class TotalCapacityHeatMap(
    private val groupDetailsDashboard: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
)
    : (Json.Object) -> Unit {

    /**
     * Uses plain RED_TO_GREEN rather than the percent variant the health map passes, and wraps the
     * dashboard in a new TotalCapacityResourceKindEntry on each call.
     */
    override fun invoke(obj : Json.Object) {
        groupDetailsDashboard.heatMapConfig(obj, hierarchy, resourceConfigurationType, "Total Capacity", "capacity|total_capacity", GroupDetailsDashboard.ColorOption.RED_TO_GREEN, TotalCapacityResourceKindEntry(dashboard))
    }

}
