/*
 * Turns a given JSON object into an extra dashboard column counting vMotions, through the
 * dashboard's shared column helper.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class VMotionsColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String
) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        // Only the kind id is supplied per instance.
        dashboard.additionalColumn(
            obj,
            title = "# vMotions",
            attribute = "summary|number_vmotion",
            metricStat = "Summary|Number of vMotions",
            resourceKindId = hostKindId,
        )
    }
}
