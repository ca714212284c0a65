/*
 * Wraps an Independent Identity Rule error message and pulls out the quoted class name that
 * follows that phrase for its definition to report.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class NoClassNameForIndependentCi(message: String): PayloadError(message) {
    val ciClass: String = getDesiredPart(message, "an Independent Identity Rule on '", "'", afterLastOccurrence = false)
    override val definition: NoClassNameForIndependentCiDefinition = NoClassNameForIndependentCiDefinition
}
