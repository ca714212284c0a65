/*
 * Builds the VM read-latency heat map: each call passes the widget object, the stored hierarchy
 * and resource type, the "Read Latency" title, the storage|totalReadLatency_average key and
 * green-to-red colouring to GroupDetailsDashboard.heatMapConfig.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class VmReadLatencyHeatMap(
    private val groupDetailsDashboard: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
)
    : (Json.Object) -> Unit {

    override fun invoke(obj : Json.Object) {
        // The resource-kind lookup is a new ReadLatencyResourceKindEntry wrapped around the
        // dashboard on every call.
        groupDetailsDashboard.heatMapConfig(obj, hierarchy, resourceConfigurationType, "Read Latency", "storage|totalReadLatency_average", GroupDetailsDashboard.ColorOption.GREEN_TO_RED, ReadLatencyResourceKindEntry(dashboard))
    }

}
