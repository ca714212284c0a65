/*
 * Stateless callback that sets showMetricUnit to true on whatever Json object it receives.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ShowMetricUnitField : (Json.Object) -> Unit {

    override fun invoke(objectField: Json.Object) {
        objectField.field("showMetricUnit", true)
    }
}
