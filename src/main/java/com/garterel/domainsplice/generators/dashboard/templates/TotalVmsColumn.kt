/*
 * Turns a given JSON object into an extra dashboard column for the total VM count, through the
 * dashboard's shared column helper.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class TotalVmsColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String
) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        // All labels here are fixed.
        dashboard.additionalColumn(
            obj,
            title = "# Total VMs",
            attribute = "summary|total_number_vms",
            metricStat = "Summary|Total Number of VMs",
            resourceKindId = hostKindId,
        )
    }
}
