package com.garterel.domainsplice.model.vrops

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode

/**
 * Deserializer for VROpsGroupType to handle cases where adapterKind is present but not needed for deserialization
 */
class VROpsGroupTypeDeserializer : JsonDeserializer<VROpsGroupType>() {

    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): VROpsGroupType {
        // Reads the whole object so the fields can be read in any order.
        val node: JsonNode = jp.codec.readTree(jp)
        
        // Extract adapterKind if present (for validation)
        val adapterKind = node.get("adapterKind")?.asText()
        
        // Extract resourceKind (required field)
        val resourceKind = node.get("resourceKind")?.asText()
            ?: throw JsonMappingException(jp, "No 'resourceKind' found in VROpsGroupType")
        
        // Validate adapterKind if present
        if (adapterKind != null && adapterKind != "Container") {
            // An absent adapterKind is accepted; a present one must be "Container", because the
            // type cannot carry any other value.
            throw JsonMappingException(jp, "Invalid adapterKind '$adapterKind' for Group Type")
        }
        
        // Create the instance with just resourceKind since adapterKind is fixed as "Container"
        return VROpsGroupType(resourceKind = resourceKind)
    }
}
