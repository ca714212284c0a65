/*
 * Writes an object with a path array from ResourcePathArray and a value object from
 * ResourceValueDefault, both using the same resource kind id.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class ResourcePathDefault(
    private val resourceKindId: String
) : WriteJson.Object {
    override fun invoke(builder: Json.Object) {
        builder.arrayField("path", ResourcePathArray(resourceKindId))
        builder.objectField("value", ResourceValueDefault(resourceKindId))
    }
}
