/*
 * Stateless callback that sets showMetricName to true on whatever Json object it receives.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ShowMetricNameField : (Json.Object) -> Unit {

    override fun invoke(objectField: Json.Object) {
        objectField.field("showMetricName", true)
    }
}
