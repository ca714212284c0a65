/*
 * Holds a payload error about a missing rule for a related item. The table is read after "Identity
 * Rule for table [" and the related class after "Related Rule for class [".
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class IdentificationRuleForRelatedItemMissing(message: String) : PayloadError(message) {
    val table: String = getDesiredPart(message, "Identity Rule for table [", "]")
    val relatedCiClass: String = getDesiredPart(message, "Related Rule for class [", "]")
    override val definition: IdentificationRuleForRelatedItemMissingDefinition = IdentificationRuleForRelatedItemMissingDefinition
}
