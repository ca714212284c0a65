/*
 * Stateless callback that writes showResourceName as false, not true like the metric name and unit
 * fields.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ShowResourceNameField : (Json.Object) -> Unit {

    override fun invoke(objectField: Json.Object) {
        objectField.field("showResourceName", false)
    }
}
