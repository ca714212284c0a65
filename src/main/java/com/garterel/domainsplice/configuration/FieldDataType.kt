/*
 * Enumerates the kinds of source a mapped field can draw from and checks a configured field name
 * against Aria Operations metadata. validateTypeForField looks the name up in identifier or stat
 * metadata, depending on the constant, and throws ConfigurationException when the entry is missing
 * or is of the other kind. When the relevant metadata is null, the check is skipped. NAME, UUID
 * and STATIC_STRING are never checked.
 */
package com.garterel.domainsplice.configuration

import com.garterel.pendant.JsonObject

/**
 * Represents data type for a mapped field.
 */
enum class FieldDataType {
    /**
     * Aria Operations property type.
     */
    PROPERTY,

    /**
     * Aria Operations identfier.
     */
    IDENTIFIER,

    /**
     * Aria Operations metric type.
     */
    METRIC,

    /**
     * Resource name.
     */
    NAME,

    /**
     * ServiceNow item UUID.
     */
    UUID,

    /**
     * Static String.
     */
    STATIC_STRING;

    /**
     * Ensure data type for a field is valid for a given field.
     */
    fun validateTypeForField(vROpsField: String, vROpsStatMetadata: JsonObject?, vROpsIdentifiers: JsonObject?) {
        when(this) {
            IDENTIFIER -> {
                // Without identifier metadata there is nothing to check against, so the field is
                // accepted.
                if (vROpsIdentifiers == null) {
                    return
                }
                // Identifiers are matched on each entry's "name", and a name with no match throws.
                val identifierTypes = vROpsIdentifiers.dig("resourceIdentifierTypes").asJsonArray()
                identifierTypes.firstOrNull { element ->
                    val jsonObject = element.asJsonObject()
                    jsonObject.dig("name").asString() == vROpsField
                } ?: throw ConfigurationException("Specified Aria Operations identifier '$vROpsField' does not exist.")
            }
            PROPERTY -> {
                // Without stat metadata both existence and kind checks are skipped.
                if (vROpsStatMetadata == null) {
                    return
                }
                val attributes = vROpsStatMetadata.dig("resourceTypeAttributes").asJsonArray()
                val statisticsMap = attributes.firstOrNull { element ->
                    val jsonObject = element.asJsonObject()
                    // Attributes are matched on "key", unlike identifiers, which use "name".
                    jsonObject.dig("key").asString() == vROpsField
                }

                // An attribute whose "property" flag is false is a metric and is rejected here.
                // When no entry matched, the safe-call chain yields null rather than true, so the
                // missing case falls through to the next branch.
                if (statisticsMap?.asJsonObject()?.dig("property")?.let { !it.asBoolean() } == true) {
                    throw ConfigurationException("Specified Aria Operations property '${statisticsMap.asJsonObject().dig("key").asString()}' is a metric. This cannot be used as an identifier. If this is a data column, change the Aria Operations type to 'METRIC'.")

                } else if (statisticsMap == null) {
                    throw ConfigurationException("Specified Aria Operations property '$vROpsField' does not exist.")
                }

            }
            METRIC -> {
                if (vROpsStatMetadata == null) {
                    return
                }
                val attributes = vROpsStatMetadata.dig("resourceTypeAttributes").asJsonArray()
                val statisticsMap = attributes.firstOrNull { element ->
                    val jsonObject = element.asJsonObject()
                    jsonObject.dig("key").asString() == vROpsField
                }

                // This mirrors the PROPERTY branch: a "property" flag of true rejects a field
                // declared as a metric.
                if (statisticsMap?.asJsonObject()?.dig("property")?.asBoolean() == true) {
                    throw ConfigurationException("Specified Aria Operations metric '${statisticsMap.asJsonObject().dig("key").asString()}' is a property. Change the Aria Operations type to 'PROPERTY'.")

                } else if (statisticsMap == null) {
                    throw ConfigurationException("Specified Aria Operations metric '$vROpsField' does not exist.")
                }
            }
            else -> return
        }
    }
}
