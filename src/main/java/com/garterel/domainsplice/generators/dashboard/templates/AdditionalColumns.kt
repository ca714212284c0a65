/*
 * Fills a JSON array with three column objects, one per category, each built by AdditionalColumn
 * from the same dashboard and group name.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class AdditionalColumns(private val dashboard: GroupCostAnalysisDashboard, private val serviceNowGroup: String):(Json.Array) ->Unit {
    override fun invoke(arr: Json.Array) {

        // The array order sets the column order: Health, then Efficiency, then Risk.
        val list = arrayOf("Health","Efficiency","Risk")

        for(category in list){
            arr.obj(AdditionalColumn(dashboard,category, serviceNowGroup))
        }


    }

}
