/*
 * Collects the MultipleDuplicateRecords errors from a batch and reports one line per table named
 * in them, listing the union of the fields from every error on that table. A batch with none of
 * these errors yields null.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultipleDuplicateRecordsDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Fix the duplicate records in ServiceNow. Check deduplication tasks for more information about all duplicates."
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<MultipleDuplicateRecords>()
        if(errors.isEmpty()) return null

        val errorsByClass = errors.groupBy { it.ciClass }

        val errorString = errorsByClass.map { (ciClass, errors) ->
            val affectedFields = errors.flatMap { it.fields }.toSet()

            INDENT + "Class $ciClass with fields $affectedFields"
        }.recordWithSpace()

        return "Multiple duplicate records detected for the following classes and fields:\n$errorString"
    }
}
