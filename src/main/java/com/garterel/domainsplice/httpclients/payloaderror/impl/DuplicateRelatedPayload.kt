/*
 * Parses a duplicate related payload error message into two item indices and the field text after
 * "fields ".
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class DuplicateRelatedPayload(message: String) : PayloadError(message) {
    /**
     * toInt throws if the extracted text is not a whole number, so a message without these markers
     * fails construction.
     */
    val item1Index = getDesiredPart(message, "Related items (", " and").toInt()
    val item2Index = getDesiredPart(message, "and ", ")").toInt()

    val fields = message.substringAfter("fields ")

    override val definition = DuplicateRelatedPayloadDefinition
}
