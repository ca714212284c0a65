/*
 * Singleton array writer that adds no elements, so it contributes nothing to the array it is
 * given.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object ScoreboardMetricEmpty : WriteJson.Array {
    override fun invoke(builder: Json.Array) {
        /**
         * Leaving Empty
         */
    }
}
