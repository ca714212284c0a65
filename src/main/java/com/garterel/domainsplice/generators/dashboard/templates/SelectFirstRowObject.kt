/*
 * Writes one boolean field into the given object: selectFirstRow set to true.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

object SelectFirstRowObject:(Json.Object) ->Unit{
    override fun invoke(obj: Json.Object) {

        obj.field("selectFirstRow",true)


    }
}
