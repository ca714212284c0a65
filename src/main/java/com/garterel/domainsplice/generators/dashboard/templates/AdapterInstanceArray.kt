package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

/**
 * This single stateless instance is shared by TagFilterValue as its adapterInstance array.
 */
object AdapterInstanceArray: (Json.Array) -> Unit{
    // Leaves the adapter instance list empty.
    override fun invoke(arr: Json.Array) {

    }

}
