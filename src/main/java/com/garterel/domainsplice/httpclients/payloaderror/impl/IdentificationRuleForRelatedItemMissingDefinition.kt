package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

/**
 * Builds one report section from IdentificationRuleForRelatedItemMissing errors, or null if there
 * are none. Errors are grouped by table. Each table becomes one indented line listing its distinct
 * related CI classes.
 */
object IdentificationRuleForRelatedItemMissingDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Resolve the relationship rule for the related CI Class"

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<IdentificationRuleForRelatedItemMissing>()

        if (errors.isEmpty()) return null

        val groups = errors.groupBy { it.table }
            .map { (table, errors) ->
                "${INDENT}Table $table with related CI Class ${errors.map { it.relatedCiClass }.toSet()}."
            }

        val errorString = groups.recordWithSpace()

        return "The following tables are missing identification rules for related CI Classes:\n" +
                errorString
    }
}
