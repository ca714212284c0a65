/*
 * Writes an object with exclaim set to false and a kind array that holds the single resource kind
 * id from ResourceKindElement.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class ResourceValueDefault(
    private val resourceKindId: String
) : WriteJson.Object {
    override fun invoke(builder: Json.Object) {
        builder.field("exclaim", false)
        builder.arrayField("kind", ResourceKindElement(resourceKindId))
    }
}
