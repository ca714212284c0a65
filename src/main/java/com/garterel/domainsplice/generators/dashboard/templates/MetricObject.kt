/*
 * Builds a scoreboard metric object. The dashboard writes its default metric fields first, then
 * ResourceKindMetrics fills the resourceKindMetrics array for the datastore kind.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class MetricObject(private val dashboard: GroupCostAnalysisDashboard, private val datastoreKindId:String):(Json.Object) -> Unit{
    override fun invoke(obj: Json.Object) {
        dashboard.scoreboardMetricDefaults(obj)
        obj.arrayField("resourceKindMetrics",ResourceKindMetrics(dashboard,datastoreKindId))
    }

}
