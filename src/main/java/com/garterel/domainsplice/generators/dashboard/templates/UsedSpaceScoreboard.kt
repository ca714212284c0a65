/*
 * Fills a JSON object with a "Used Space" scoreboard for one datastore kind.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class UsedSpaceScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * Like the other capacity scoreboards, it passes a metric key from the capacity group.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("Used Space", "capacity|usedSpacePct", "Capacity|Used Space", datastoreKindId, "Datastore") } }
}
