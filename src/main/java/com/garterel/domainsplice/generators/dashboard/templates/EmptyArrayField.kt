/*
 * Array-building callback that adds nothing, so the given Json array stays empty.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal object EmptyArrayField : (Json.Array) -> Unit {
    override fun invoke(arrayField: Json.Array) {
        // No-op
    }
}
