/*
 * Configures a write-latency heat map in a dashboard JSON object through
 * GroupDetailsDashboard.heatMapConfig, using the stored hierarchy and resource-type settings; as a
 * (Json.Object) -> Unit it can be handed to a builder as its block.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class WriteLatencyPercentHeatMap(
    private val groupDetailsDashboard: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
)
    : (Json.Object) -> Unit {

    /**
     * Shares title and key with WriteLatencyHeatMap, so only GREEN_TO_RED_PERCENT and the
     * WriteLatencyPercentResourceKindEntry created on each call set the two apart.
     */
    override fun invoke(obj : Json.Object) {
        groupDetailsDashboard.heatMapConfig(obj, hierarchy, resourceConfigurationType, "Write Latency", "storage|totalWriteLatency_average", GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT, WriteLatencyPercentResourceKindEntry(dashboard))
    }

}
