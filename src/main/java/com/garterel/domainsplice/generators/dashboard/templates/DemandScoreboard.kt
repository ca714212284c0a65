/*
 * Writes a "Demand" scoreboard for the datastore kind into a JSON object.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class DemandScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * All the work is handed to the dashboard's shared scoreboard helper.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("Demand", "datastore|demand", "Datastore|Demand", datastoreKindId, "Datastore") } }
}
