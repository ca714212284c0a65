/*
 * Builds the VM memory-usage heat map: each call passes the widget object, the stored hierarchy
 * and resource type, the "Memory Usage" title, the mem|usage_average key and green-to-red
 * colouring to GroupDetailsDashboard.heatMapConfig.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class VmMemoryUsageHeatMap(
    private val groupDetailsDashboard: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
)
    : (Json.Object) -> Unit {

    override fun invoke(obj : Json.Object) {
        // The resource-kind lookup is a new MemoryUsageResourceKindEntry wrapped around the
        // dashboard on every call.
        groupDetailsDashboard.heatMapConfig(obj, hierarchy, resourceConfigurationType, "Memory Usage", "mem|usage_average", GroupDetailsDashboard.ColorOption.GREEN_TO_RED, MemoryUsageResourceKindEntry(dashboard))
    }

}
