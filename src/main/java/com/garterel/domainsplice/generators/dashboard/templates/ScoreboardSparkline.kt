/*
 * Singleton writer that turns the sparkline on by setting showSparkline to true on the object.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ScoreboardSparkline : WriteJson.Object {
    override fun invoke(builder: Json.Object) {
        builder.field("showSparkline", true)
    }
}
