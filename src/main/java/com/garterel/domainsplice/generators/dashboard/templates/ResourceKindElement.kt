/*
 * Adds the given resource kind id as the single element of a JSON array.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class ResourceKindElement(
    private val resourceKindId: String
) : WriteJson.Array {
    override fun invoke(builder: Json.Array) {
        builder.element(resourceKindId)
    }
}
