/*
 * Configures a write-latency heat map in a dashboard JSON object through
 * GroupDetailsDashboard.heatMapConfig, supplying the stored hierarchy and resource-type settings
 * plus a fixed title, key and color scheme.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class WriteLatencyHeatMap(
    private val groupDetailsDashboard: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
)
    : (Json.Object) -> Unit {

    /**
     * GREEN_TO_RED runs opposite to the health and capacity maps; WriteLatencyPercentHeatMap
     * passes this same title and key but the percent color option.
     */
    override fun invoke(obj : Json.Object) {
        groupDetailsDashboard.heatMapConfig(obj, hierarchy, resourceConfigurationType, "Write Latency", "storage|totalWriteLatency_average", GroupDetailsDashboard.ColorOption.GREEN_TO_RED, WriteLatencyResourceKindEntry(dashboard))
    }

}
