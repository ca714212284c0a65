package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The JSON "type" property selects the subclass, so "tags" is read as Tags; a subclass missing
 * from this list cannot be read from configuration.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = Objects::class, name = "objects"),
        JsonSubTypes.Type(value = ObjectTypes::class, name = "objectTypes"),
        JsonSubTypes.Type(value = Tags::class, name = "tags"),
        JsonSubTypes.Type(value = Applications::class, name = "applications"),
        JsonSubTypes.Type(value = Tiers::class, name = "tiers"))
sealed class ScopeFilterType {
    internal abstract suspend fun initialize(vROpsClient: VROpsClient)

    abstract fun appliesTo(alert: VROpsAlert): Boolean
    internal abstract suspend fun validate(vROpsClient: VROpsClient)
    }
