/*
 * Writes a "# of Hosts" scoreboard for the datastore kind into a JSON object.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class NumberOfHostsScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * This class writes no fields itself, so obj is changed only through the dashboard helper.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("# of Hosts", "summary|total_number_hosts", "Summary|Total Number of Hosts", datastoreKindId, "Datastore") } }
}
