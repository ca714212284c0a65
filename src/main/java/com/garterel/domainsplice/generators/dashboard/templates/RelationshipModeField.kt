/*
 * Object-building callback that writes the integer given at construction into the Json object
 * under the key relationshipMode.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class RelationshipModeField(
    private val relationshipMode: Int
) : (Json.Object) -> Unit {

    override fun invoke(objectField: Json.Object) {
        objectField.field("relationshipMode", relationshipMode)
    }
}
