/*
 * Object-building callback that writes the Boolean given at construction into the Json object
 * under the key selfProvider.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class SelfProviderField(
    private val selfProvider: Boolean
) : (Json.Object) -> Unit {

    override fun invoke(objectField: Json.Object) {
        objectField.field("selfProvider", selfProvider)
    }
}
