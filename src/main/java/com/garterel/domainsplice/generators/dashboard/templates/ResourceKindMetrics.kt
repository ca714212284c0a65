package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class ResourceKindMetrics(private val dashboard: GroupCostAnalysisDashboard, private val datastoreKindId:String):(Json.Array) ->Unit{
    override fun invoke(arr: Json.Array) {

        // Nine entries are appended in this fixed order, all built from the same dashboard and
        // datastore kind id, so reordering these calls reorders the array.
        arr.obj(ResourceKindMetricEntry1(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry2(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry3(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry4(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry5(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry6(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry7(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry8(dashboard,datastoreKindId))
        arr.obj(ResourceKindMetricEntry9(dashboard,datastoreKindId))
    }

}
