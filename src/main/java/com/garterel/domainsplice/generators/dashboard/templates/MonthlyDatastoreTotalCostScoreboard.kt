/*
 * Writes a "Monthly Datastore Total Cost" scoreboard for the datastore kind into a JSON object.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class MonthlyDatastoreTotalCostScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * Only the label, key and name path differ from those of the other scoreboard classes in this
     * package.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("Monthly Datastore Total Cost", "cost|totalCost", "Cost|Monthly Datastore Total Cost", datastoreKindId, "Datastore") } }
}
