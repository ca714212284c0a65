/*
 * Nests the tag filter content under a value field, built by TagFilterValue for the given group
 * name.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class TagFilter(private val serviceNowGroup:String):(Json.Object) ->Unit {

    override fun invoke(obj: Json.Object) {

        obj.objectField("value", TagFilterValue(serviceNowGroup))


    }
}
