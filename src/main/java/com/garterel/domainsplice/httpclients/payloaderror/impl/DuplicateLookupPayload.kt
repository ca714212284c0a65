/*
 * Parses a duplicate-lookup error message into two lookup item indices and the trailing field
 * text.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class DuplicateLookupPayload(message: String): PayloadError(message) {

    /**
     * toInt throws NumberFormatException on non-integer text.
     */
    val item1Index = getDesiredPart(message, "Lookup items (", " and").toInt()
    val item2Index = getDesiredPart(message, "and ", ")").toInt()
    val fields = message.substringAfter("fields ")

    override val definition: DuplicateLookupPayloadDefinition = DuplicateLookupPayloadDefinition

}
