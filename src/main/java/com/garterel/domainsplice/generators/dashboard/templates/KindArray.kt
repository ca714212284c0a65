/*
 * Writes the given group name as the only string element of a JSON array.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class KindArray(private val serviceNowGroup: String):(Json.Array) ->Unit {
    override fun invoke(arr: Json.Array) {

        arr.element(serviceNowGroup)
    }

}
