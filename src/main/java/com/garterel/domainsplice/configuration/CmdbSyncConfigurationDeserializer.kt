/*
 * Builds a CmdbSyncConfiguration from one JSON object by reading it as a tree and pulling each
 * field out by hand, with a default for each missing optional field. Enum fields are parsed from
 * the node text with valueOf. syncMode is the only required field, and its absence raises a
 * JsonMappingException. The map fields nameFilter and additionalColumns go through a separate
 * mapper that rejects duplicate keys, and an additionalColumns failure is rethrown as a
 * CmdbSyncConfigurationException that shows the expected format.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.configuration.customtrees.CustomSyncDataColumn
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

class CmdbSyncConfigurationDeserializer : JsonDeserializer<CmdbSyncConfiguration>() {
    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): CmdbSyncConfiguration {
        val codec = jp.codec
        // readTree is typed as TreeNode, so the cast gives access to JsonNode's get and asText.
        val node = codec.readTree<TreeNode>(jp) as JsonNode

        // Separate mapper for the nested values, with strict duplicate detection enabled.
        val mapper = jacksonObjectMapper().registerModule(KotlinModule()).enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)

        // valueOf matches enum names exactly and throws IllegalArgumentException for unknown text,
        // so "ire_api" fails rather than falling back to the default.
        val cmdbSyncMethod = node.get("cmdbSyncMethod")?.asText()?.let(CmdbSyncMethod::valueOf) ?: CmdbSyncMethod.IRE_API
        val syncMode = node.get("syncMode")?.asText()?.let(CmdbSyncMode::valueOf)
            ?: throw JsonMappingException(jp,"No 'syncMode' found in CmdbSyncConfiguration")
        val nameFilterObj = node.get("nameFilter")
        val nameFilter = if (nameFilterObj == null) emptyMap() else
            mapper.convertValue(nameFilterObj, object : TypeReference<Map<String, String>>() {})
        val objectIdentifierSource = node.get("objectIdentifierSource")?.asText()?.let(ObjectIdentifierSource::valueOf)
            ?: ObjectIdentifierSource.MOID
        val builtInTreeEnabled = node.get("builtInTreeEnabled")?.asBoolean() ?: true
        val customTreesEnabled = node.get("customTreesEnabled")?.asBoolean() ?: false
        val customTreeDirName = node.get("customTreeDirName")?.asText() ?: "custom_trees"
        val additionalColumnsObj = node.get("additionalColumns")
        // Only this conversion is wrapped; a malformed nameFilter propagates the mapper's own
        // exception unchanged.
        val additionalColumns = try {
            if (additionalColumnsObj == null) emptyMap() else
                mapper.convertValue(additionalColumnsObj, object : TypeReference<Map<String, List<CustomSyncDataColumn>>>() {})
        } catch (e: Exception) {
            throw CmdbSyncConfigurationException("Could not parse 'additionalColumns'. " +
                    "Verify that the format is { \"builtInClassName\": [ { \"cmdbColumn\": \"column_key\", \"vropsType\": \"TYPE_ENUM\", \"vropsField\": \"field|key\" } ]}")
        }

        // All arguments are passed by position in constructor order except customTreeDirName,
        // which is passed by name.
        return CmdbSyncConfiguration(
            cmdbSyncMethod,
            syncMode,
            nameFilter,
            objectIdentifierSource,
            builtInTreeEnabled,
            customTreesEnabled,
            additionalColumns,
            customTreeDirName = customTreeDirName
        )
    }
}
