/*
 * Singleton writer that sets the layoutMode field of the given JSON object to the string
 * fixedView.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ScoreboardLayoutMode : WriteJson.Object {
    override fun invoke(builder: Json.Object) {
        builder.field("layoutMode", "fixedView")
    }
}
