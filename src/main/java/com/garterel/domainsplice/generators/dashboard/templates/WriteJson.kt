package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

/**
 * A named builder block: an instance can be passed wherever a block on T is expected.
 */
internal interface WriteJson<T> : (T) -> Unit {
    override fun invoke(builder: T)

    interface Object : WriteJson<Json.Object>
    interface Array : WriteJson<Json.Array>
}
