/*
 * Builds one report section from IdentificationRuleForLookupMissing errors, or null if there are
 * none. Errors are grouped by CI class. Each class becomes one indented line listing its tables,
 * and the lines are joined under a fixed header.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object IdentificationRuleForLookupMissingDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Add lookup identifier(s) to the CI Class's identification rule."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<IdentificationRuleForLookupMissing>()

        if (errors.isEmpty()) return null

        val groups = errors.groupBy { it.ciClass }
                .map { (ciClass, errors) ->
                "${INDENT}Tables ${errors.map { it.table }.toSet()} of CI Class $ciClass are missing lookup identifiers"
            }

        val errorString = groups.recordWithSpace()

        return "Missing lookup identifiers for the following were detected:\n$errorString"
    }
}
