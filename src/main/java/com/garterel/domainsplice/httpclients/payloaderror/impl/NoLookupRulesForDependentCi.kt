/*
 * Wraps a Dependent Identity Rule error message, pulls out the quoted table name that follows that
 * phrase, and links it to its definition object.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class NoLookupRulesForDependentCi(message: String): PayloadError(message) {
    val table: String = getDesiredPart(message, "Dependent Identity Rule on '", "'", afterLastOccurrence = false)
    override val definition: NoLookupRulesForDependentCiDefinition = NoLookupRulesForDependentCiDefinition
}
