/*
 * Builds the datastore write-latency heat map: an instance is a block on a Json.Object, and each
 * call hands that object to GroupDetailsDashboard.heatMapConfig with the stored hierarchy and
 * resource type, a fixed title and metric key, and green-to-red colouring.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class DatastoreWriteLatencyHeatMap(
    private val groupDetails: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {

    override fun invoke(obj: Json.Object) {
        // The resource-kind lookup is dashboard::resourceKindEntry, a reference bound to the
        // dashboard given at construction.
        groupDetails.heatMapConfig(
            obj,
            hierarchy,
            resourceConfigurationType,
            "Write Latency",
            "datastore|totalWriteLatency_average",
            GroupDetailsDashboard.ColorOption.GREEN_TO_RED,
            dashboard::resourceKindEntry
        )
    }
}
