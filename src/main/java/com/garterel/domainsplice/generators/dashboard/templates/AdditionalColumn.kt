/*
 * Fills one additional column object by handing it to the dashboard, together with the category,
 * two labels built from that category, and the group name.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class AdditionalColumn(private val dashboard: GroupCostAnalysisDashboard, private val category:String, private val serviceNowGroup: String):(Json.Object) ->Unit{
    override fun invoke(obj: Json.Object) {
        // For category Risk the labels become Risk|populationAverage and Risk|Average Score Of All
        // Group Members.
        dashboard.additionalColumn(obj,category,
            category + "|populationAverage",
            category+ "|Average Score Of All Group Members",serviceNowGroup)
    }

}
