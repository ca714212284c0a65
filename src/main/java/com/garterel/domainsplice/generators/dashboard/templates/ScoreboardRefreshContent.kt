/*
 * Singleton writer that sets refreshContent to false on whatever JSON object it is given.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ScoreboardRefreshContent : WriteJson.Object {
    override fun invoke(builder: Json.Object) {
        builder.field("refreshContent", false)
    }
}
