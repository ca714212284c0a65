/*
 * Writes a one-element JSON array holding "/source/kind/kind:" followed by the resource kind id.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class ResourcePathArray(
    private val resourceKindId: String
) : WriteJson.Array {
    override fun invoke(builder: Json.Array) {
        builder.element("/source/kind/kind:$resourceKindId")
    }
}
