/*
 * Fills a given JSON object as one extra dashboard column showing the datastore count, handing
 * fixed labels to the dashboard's column helper.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class DatastoreCountColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String
) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        // Only resourceKindId varies per instance; every other argument is fixed text.
        dashboard.additionalColumn(
            obj,
            title = "# Datastores",
            attribute = "summary|total_number_datastores",
            metricStat = "Summary|Total Number of Datastores",
            resourceKindId = hostKindId,
        )
    }
}
