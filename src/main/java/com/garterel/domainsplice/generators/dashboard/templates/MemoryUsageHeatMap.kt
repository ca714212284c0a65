/*
 * Builds the "Memory Usage" heat map by passing a presentation object to the shared
 * GroupDetailsDashboard.heatMapConfig, with the metric key "mem|host_usagePct" and the
 * green-to-red percent color option. The class is itself a (Json.Object) -> Unit, so callers
 * invoke it directly. Its only state is the four constructor values, which it forwards unchanged
 * on every call.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

class MemoryUsageHeatMap( private val groupDetailsDashboard: GroupDetailsDashboard,
                          private val hierarchy: HierarchyConfiguration,
                          private val resourceConfigurationType: ResourceTypeConfiguration,
                          private val dashboard: DashboardJson.Dashboard) : (Json.Object) -> Unit {
    override fun invoke(dashboardPresentation: Json.Object) {
        groupDetailsDashboard.heatMapConfig(dashboardPresentation,
                hierarchy,
                resourceConfigurationType,
                "Memory Usage",
                "mem|host_usagePct",
                GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT,
                { type: IVROpsResourceType -> dashboard.resourceKindEntry(type) })
    }
}
