/*
 * Jackson deserializer that reads the adapterKind and resourceKind fields of a JSON object into a
 * VROpsResourceType. It throws JsonMappingException when either field is absent or when
 * adapterKind is "Container".
 */
package com.garterel.domainsplice.model.vrops

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode

class VROpsResourceTypeDeserializer : JsonDeserializer<VROpsResourceType>() {
    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): VROpsResourceType {
        val node: JsonNode = jp.codec.readTree(jp)

        val adapterKind = node.get("adapterKind")?.asText() ?: throw JsonMappingException(jp, "No 'adapterKind' found in VROpsResourceType")
        val resourceKind = node.get("resourceKind")?.asText() ?: throw JsonMappingException(jp, "No 'resourceKind' found in VROpsResourceType")
        // This check runs only after both fields are found, so a missing field is reported before
        // a Container kind.
        if (adapterKind == "Container") throw JsonMappingException(jp, "Invalid adapterKind '$adapterKind' for non-group Resource Type")

        return VROpsResourceType(adapterKind, resourceKind)
    }
}
