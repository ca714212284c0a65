/*
 * Fills the tag filter value with four fields: an empty adapter instance list, adapter kind
 * Container, exclaim false, and a kind list that holds only the group name.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

class TagFilterValue(private val serviceNowGroup: String):(Json.Object) ->Unit {
    override fun invoke(obj: Json.Object) {

        obj.arrayField("adapterInstance", AdapterInstanceArray)
        obj.arrayField("adapterKind", AdapterKindArray)
        obj.field("exclaim",false)
        obj.arrayField("kind", KindArray(serviceNowGroup))




    }

}
