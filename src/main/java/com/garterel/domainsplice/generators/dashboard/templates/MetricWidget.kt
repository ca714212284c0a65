/*
 * Builds a scoreboard widget object. The dashboard writes its widget defaults first, then a nested
 * metric object passes the datastore kind id down to MetricObject.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class MetricWidget(private val dashboard: GroupCostAnalysisDashboard, private val datastoreKindId: String):(Json.Object) -> Unit{
    override fun invoke(obj: Json.Object) {

        dashboard.scoreboardWidgetDefaults(obj)
        obj.objectField("metric", MetricObject(dashboard,datastoreKindId))
    }
}
