/*
 * Holds a payload error whose ciClass is the text that follows the "Missing for table [" marker in
 * the message.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class IdentificationRuleMissing(message: String) : PayloadError(message) {
    val ciClass: String = getDesiredPart(message, "Missing for table [", "]")
    override val definition: IdentificationRuleMissingDefinition = IdentificationRuleMissingDefinition
}
