/*
 * Adds one string element, Container, to the given JSON array as the adapter kind list.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

object AdapterKindArray:(Json.Array) ->Unit{
    override fun invoke(arr: Json.Array) {
        arr.element("Container")
    }

}
