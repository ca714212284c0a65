/*
 * Writes the given cost summary view id into a widget object as its viewDefinitionId field.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class SummaryViewWidget(private val costSummaryViewId: String):(Json.Object) ->Unit {
    override fun invoke(obj: Json.Object) {

        obj.field("viewDefinitionId", costSummaryViewId)
    }

}
