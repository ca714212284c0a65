/*
 * Holds a payload error naming a table and a CI class. getDesiredPart reads each from the message,
 * between its start marker and "]".
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class IdentificationRuleForLookupMissing(message: String) : PayloadError(message) {
    val table: String = getDesiredPart(message, "Rule for table [", "]")
    val ciClass: String = getDesiredPart(message, "Rule for class [", "]")
    override val definition: IdentificationRuleForLookupMissingDefinition = IdentificationRuleForLookupMissingDefinition
}
