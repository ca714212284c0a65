/*
 * Fills a JSON object with a "Monthly Storage Rate" scoreboard for one datastore kind.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class MonthlyStorageRateScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * Every scoreboard here passes the same trailing "Datastore" literal to the helper.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("Monthly Storage Rate", "cost|storageRate", "Cost|Monthly Storage Rate", datastoreKindId, "Datastore") } }
}
