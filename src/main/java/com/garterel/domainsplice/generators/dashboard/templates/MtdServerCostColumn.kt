/*
 * Turns a given JSON object into an extra dashboard column for month-to-date server cost.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class MtdServerCostColumn(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String
) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        // Escaping the dollar sign keeps it literal instead of starting a string template.
        dashboard.additionalColumn(
            obj,
            title = "MTD Server Cost",
            attribute = "cost|totalMTDCost",
            metricStat = "Cost|MTD Server Total Cost (US\$)",
            resourceKindId = hostKindId,
        )
    }
}
