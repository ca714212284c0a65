/*
 * Builds the selector widget object: mode 0, a nested selectFirstRow object, a tag filter on the
 * group name, and the three category columns from AdditionalColumns.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class SelectorWidget(private val serviceNowGroup:String, private val dashboard: GroupCostAnalysisDashboard):(Json.Object) ->Unit {
    override fun invoke(obj: Json.Object) {


        obj.field("mode",0)
        // The value here is an object that holds selectFirstRow true, not a bare boolean.
        obj.objectField("selectFirstRow",SelectFirstRowObject)
        obj.objectField("tagFilter",TagFilter(serviceNowGroup))
        obj.arrayField("additionalColumns", AdditionalColumns(dashboard,serviceNowGroup))
    }
}
