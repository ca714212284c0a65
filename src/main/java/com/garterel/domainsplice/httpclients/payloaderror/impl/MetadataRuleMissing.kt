/*
 * Parses a missing-metadata-rule message, once at construction, into the dependent class and the
 * sent item.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.pendant.jackson.asDocumentRoot

class MetadataRuleMissing(message: String) : PayloadError(message) {
    val dependentCiClass = getDesiredPart(message, "dependent class [", "]")
    /**
     * Takes the text after the marker, minus its final character, as the item's JSON.
     */
    val item = jsonObject(message.substringAfter("containment/hosting rules for '").dropLast(1)).asDocumentRoot()

    override val definition = MetadataRuleMissingDefinition
}
