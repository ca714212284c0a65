/*
 * Turns a given JSON object into an extra dashboard column for the running VM count, through the
 * dashboard's shared column helper.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class RunningVmsColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String
) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        // Labels are fixed; only the kind id comes from construction.
        dashboard.additionalColumn(
            obj,
            title = "# Running VMs",
            attribute = "summary|number_running_vms",
            metricStat = "Summary|Number of Running VMs (Virtual Machines)",
            resourceKindId = hostKindId,
        )
    }
}
