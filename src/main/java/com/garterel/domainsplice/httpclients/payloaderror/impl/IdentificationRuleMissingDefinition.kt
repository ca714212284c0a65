/*
 * Turns the IdentificationRuleMissing errors in a batch into one summary message that names each
 * affected CI class, paired with a fixed recommendation to add an active identification rule.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object IdentificationRuleMissingDefinition : PayloadErrorDefinition() {
    override val recommendedAction =
        "Ensure there is at least one active identification rule for the affected tables in the CMDB CI Class definition in ServiceNow."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<IdentificationRuleMissing>()
        return if(errors.isEmpty()){ null } else {
            // Collapsing to a set lists each class only once, so several errors for the same class
            // produce a single entry.
            val affectedClasses = errors.map { it.ciClass }.toSet()
            if(affectedClasses.isEmpty()){ null }
            else "Identification Rule is missing for CI Classes: ${affectedClasses.joinToString(", ")}"
        }
    }
}
