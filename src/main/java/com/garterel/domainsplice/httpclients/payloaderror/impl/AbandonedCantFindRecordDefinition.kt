/*
 * Merges every AbandonedCantFindRecord in the list into one section that groups the errors by
 * table and lists each table's distinct sys_ids, returning null when there are none.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object AbandonedCantFindRecordDefinition : PayloadErrorDefinition() {
    override val recommendedAction = "Check whether the matched record is a valid record in the CMDB."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<AbandonedCantFindRecord>()
        if (errors.isEmpty()) {
            return null
        }
        val errorsByTable = errors.groupBy { it.table }
        // Example: three errors on table task with sys_ids a, a and b give one line, "Table task
        // with sys_ids [a, b]", because toSet drops the repeat.
        val errorString = recordWithSpace(errorsByTable.map { (table, tableErrors) ->
            INDENT + "Table $table with sys_ids ${tableErrors.map { it.sysId }.toSet()}"
        })
        return "Abandoned errors due to unmatched sys_id:\n$errorString"
    }
}
