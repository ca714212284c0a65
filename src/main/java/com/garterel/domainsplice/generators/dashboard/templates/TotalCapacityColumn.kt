/*
 * Turns a given JSON object into an extra dashboard column for total disk capacity in gigabytes,
 * through the dashboard's shared column helper.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class TotalCapacityColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String,
) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        // Only the kind id is supplied per instance.
        dashboard.additionalColumn(
            obj,
            title = "Total Capacity (GB)",
            attribute = "diskspace|total_capacity",
            metricStat = "Disk Space|Total Capacity (GB)",
            resourceKindId = hostKindId,
        )
    }
}
