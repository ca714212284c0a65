/*
 * Singleton writer that sets selectFirstRow to true on the JSON object it receives.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object SelectFirstRowDefault : WriteJson.Object {
    override fun invoke(builder: Json.Object) {
        builder.field("selectFirstRow", true)
    }
}
