/*
 * Fills the resourceKindMetrics array with nine scoreboard objects. Each one is built by its own
 * template from the same dashboard and datastore kind id, so every entry targets the same kind.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class ResourceKindMetrics(private val dashboard: GroupCostAnalysisDashboard, private val datastoreKindId:String):(Json.Array) ->Unit{
    override fun invoke(arr: Json.Array) {

        // Each call appends, so the array keeps this order: total cost and storage rate, then
        // capacity, used, available and demand, then the host and VM counts.
        arr.obj(MonthlyDatastoreTotalCostScoreboard(dashboard,datastoreKindId))
        arr.obj(MonthlyStorageRateScoreboard(dashboard,datastoreKindId))
        arr.obj(TotalCapacityScoreboard(dashboard,datastoreKindId))
        arr.obj(UsedSpaceScoreboard(dashboard,datastoreKindId))
        arr.obj(AvailableSpaceScoreboard(dashboard,datastoreKindId))
        arr.obj(DemandScoreboard(dashboard,datastoreKindId))
        arr.obj(NumberOfHostsScoreboard(dashboard,datastoreKindId))
        arr.obj(NumberOfVmsScoreboard(dashboard,datastoreKindId))
        arr.obj(MaxNumberOfVmsScoreboard(dashboard,datastoreKindId))
    }

}
