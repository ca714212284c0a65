/*
 * Fills a JSON object with an "Available Space" scoreboard for the given datastore kind.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class AvailableSpaceScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * with(dashboard) brings the dashboard into scope so its scoreboard helper can be called on
     * obj.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("Available Space", "capacity|available_space", "Capacity|Available Space", datastoreKindId, "Datastore") } }
}
