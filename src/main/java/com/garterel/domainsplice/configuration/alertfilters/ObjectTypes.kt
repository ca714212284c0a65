package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

data class ObjectTypes(val objectTypes:Set<String>) : ScopeFilterType() {
    override suspend fun initialize(vROpsClient: VROpsClient) {
        //No-op. Initialization is unnecessary for this
    }

    override suspend fun validate(vROpsClient: VROpsClient) {
        if(objectTypes.isEmpty()) {
            return //NO-OP
        }
        // Validation here is best effort: if adapter kinds cannot be read or parsed, the filter is
        // accepted unchecked.
        val adapterKinds = try {
            vROpsClient.getAdapterKinds()
        } catch(t:JsonException) {
            return //Skip validation if the adapter kinds can't be read.
        }
        val resourceKinds:List<String> = try {
            adapterKinds.asDocumentRoot().dig("adapter-kind").asJsonArray().flatMap { adapterKind ->
                try {
                    // Non-string entries are dropped, and an adapter kind without a readable
                    // resourceKinds array contributes nothing, so one malformed entry does not
                    // abort validation.
                    adapterKind.asJsonObject().dig("resourceKinds").asJsonArray().mapNotNull { resourceKind ->
                        try {
                            resourceKind.asString()
                        } catch(t: JsonException) {
                            return@mapNotNull null
                        }
                    }
                } catch(t: JsonException) {
                    //We had an issue digging resourceKinds or it is not an array.
                    return@flatMap emptyList<String>()
                }
            }
        } catch(t:JsonException) {
            //there is an issue with the adapterKinds object.
            return
        }
        // Comparison is exact and case-sensitive; a type fails only if no adapter kind lists it.
        val badObjectTypes = objectTypes.filterNot { resourceKinds.contains(it) }
        if(badObjectTypes.isNotEmpty()){
            //At least one objectType is not a known resource kind.
            throw ConfigurationException("Object types $badObjectTypes in alert filter are not valid ResourceKinds in Aria Operations.")
        }
    }

    override fun appliesTo(alert: VROpsAlert): Boolean {
        return objectTypes.isEmpty() || objectTypes.contains(alert.resourceKind)
    }
}
