/*
 * Parses a required-attribute-empty message into the missing field name and its CI class list.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class RequiredAttributeEmpty(message: String) : PayloadError(message) {
    val field = getDesiredPart(message, "Missing mandatory field [", "]")
    /**
     * Splitting on comma-space turns "a, b" into [a, b].
     */
    val ciClass: List<String> = getDesiredPart(message, "in table [", "]").split(", ")
    override val definition: RequiredAttributeEmptyDefinition = RequiredAttributeEmptyDefinition
}
