/*
 * Fills a given JSON object as an extra dashboard column for aggregate datastore latency, through
 * the dashboard's shared column helper.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class DatastoreLatencyColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String
) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        // Only the kind id comes from the caller; all labels are fixed.
        dashboard.additionalColumn(
            obj,
            title = "Datastore Total Latency (ms)",
            attribute = "datastore:Aggregate of all instances|totalLatency_average",
            metricStat = "Datastore:Aggregate of all instances|Total Latency (ms)",
            resourceKindId = hostKindId,
        )
    }
}
