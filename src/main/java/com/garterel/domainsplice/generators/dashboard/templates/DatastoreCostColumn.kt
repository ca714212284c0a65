/*
 * Builds one extra column for a dashboard widget: a callable that fills a given JSON object with
 * the monthly datastore total cost metric.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class DatastoreCostColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val datastoreKindId: String,
) : Function1<Json.Object, Unit> {
    /**
     * The dashboard is put in scope so its additionalColumn helper can be called on obj, with
     * fixed cost strings and the datastore kind id.
     */
    override fun invoke(obj: Json.Object) {
        with(dashboard) {
            obj.additionalColumn(
                "Monthly Cost",
                "cost|totalCost",
                "Cost|Monthly Datastore Total Cost (US$)",
                datastoreKindId
            )
        }
    }
}
