package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Returns true only when some identification rule lists cmdbColumn among its attributes. A missing
 * rules path gives false, and a malformed rule is skipped.
 */
internal fun isCmdbIdentifier(
    classMetadata: ObjectNode,
    cmdbColumn: String
): Boolean {
    try {
        asDocumentRoot(classMetadata).dig("result", "identification_rules", "identifiers").asJsonArray().forEach { rule ->
            try {
                // The attributes string is split on commas without trimming, so a column written
                // with surrounding spaces never matches.
                val referencedIdentifiers =
                    rule.asJsonObject().dig("attributes").asString().split(",")

                if (referencedIdentifiers.contains(cmdbColumn)) return true
            }catch (e: JsonException) {
                //let this fall to the next rule as it is safely ignored
            }
        }
    } catch (e: JsonException) {
        return false // Cant find results or identification rules
    }
    return false
}
