/*
 * Writes a "Total Capacity" scoreboard for the datastore kind into a JSON object.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class TotalCapacityScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * The helper call depends on with(dashboard) to bring the dashboard into scope.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("Total Capacity", "capacity|total_capacity", "Capacity|Total Capacity", datastoreKindId, "Datastore") } }
}
