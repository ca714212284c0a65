/*
 * Builds a CustomCmdbSyncTree from JSON by reading the whole object as a node tree, requiring
 * treeName and syncClasses, then mapping each syncClasses element to a CustomSyncClass with a
 * separate mapper. A missing field raises JsonMappingException, which readCustomTree reports as
 * not a valid custom tree.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Custom Deserializer that takes the incoming json and turns it into a [CustomCmdbSyncTree]
 */
internal class CustomCmdbSyncTreeDeserializer : JsonDeserializer<CustomCmdbSyncTree>() {

    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): CustomCmdbSyncTree {
        val oc: ObjectCodec = jp.codec
        val node: JsonNode = oc.readTree(jp)

        // asText converts scalars, so a treeName of 5 becomes "5".
        val treeName = node["treeName"]?.asText()
            ?: throw JsonMappingException(jp, "No 'treeName' found in CustomCmdbSyncTree")
        // Only presence is checked: iterating a scalar node yields no elements, so "syncClasses":
        // "x" gives an empty class list.
        val syncClasses = node["syncClasses"] ?: throw JsonMappingException(jp, "No 'syncClasses' found in CustomCmdbSyncTree")

        val deserializer = jacksonObjectMapper().registerModule(KotlinModule()).enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)

        // Each element is written back to a string and reparsed, so duplicate keys inside a class
        // object fail here.
        val cmdbSyncClasses = syncClasses.map { deserializer.readValue(it.toString(), CustomSyncClass::class.java) }

        return CustomCmdbSyncTree(
            treeName = treeName,
            syncClasses = cmdbSyncClasses
        )
    }
}
