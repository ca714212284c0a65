/*
 * Configures a health heat map inside a dashboard JSON object by passing the stored hierarchy and
 * resource-type settings, plus a fixed title, key string and color option, to
 * GroupDetailsDashboard.heatMapConfig. As a (Json.Object) -> Unit, an instance can be handed to a
 * builder as its block.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class HealthHeatMap(
    private val groupDetailsDashboard: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
)
    : (Json.Object) -> Unit {

    /**
     * Each call builds a new HealthResourceKindEntry around the same dashboard.
     */
    override fun invoke(obj : Json.Object) {
        groupDetailsDashboard.heatMapConfig(obj, hierarchy, resourceConfigurationType, "Health", "badge|health", GroupDetailsDashboard.ColorOption.RED_TO_GREEN_PERCENT, HealthResourceKindEntry(dashboard))
    }

}
