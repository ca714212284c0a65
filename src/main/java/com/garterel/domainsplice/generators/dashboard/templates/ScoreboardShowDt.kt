/*
 * Singleton writer that sets the showDT field to false on the given JSON object.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ScoreboardShowDt : WriteJson.Object {
    override fun invoke(builder: Json.Object) {
        builder.field("showDT", false)
    }
}
