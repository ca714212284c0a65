/*
 * Builds an IVROpsResourceType from a JSON object by reading it as a tree and taking its
 * adapterKind and resourceKind as text. If either field is absent it throws JsonMappingException;
 * otherwise the adapter kind picks the concrete type.
 */
package com.garterel.domainsplice.model.vrops

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode

class IVROpsResourceTypeDeserializer : JsonDeserializer<IVROpsResourceType>() {
    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): IVROpsResourceType {
        val oc = jp.codec
        // Reading the whole object as a tree lets the two fields appear in any order and leaves
        // other fields unread.
        val node = oc.readTree<JsonNode>(jp)

        val adapterKind = node["adapterKind"]?.asText()
        val resourceKind = node["resourceKind"]?.asText()

        if(adapterKind == null) {
            throw JsonMappingException(jp, "No 'adapterKind' found in IVROpsResourceType")
        }
        if(resourceKind == null) {
            throw JsonMappingException(jp, "No 'resourceKind' found in IVROpsResourceType")
        }

        return createResourceType(adapterKind, resourceKind)
    }

    private fun createResourceType(adapterKind: String, resourceKind: String): IVROpsResourceType {
        // Exact, case-sensitive match: {"adapterKind":"Container","resourceKind":"X"} yields
        // VROpsGroupType("X") and drops the adapter kind, while any other adapter kind yields
        // VROpsResourceType with both values.
        return when(adapterKind) {
            "Container" -> VROpsGroupType(resourceKind)
            else -> VROpsResourceType(adapterKind, resourceKind)
        }
    }
}
