/*
 * Merges duplicate-records multi-match errors into one report: combine keeps only the
 * MultiMatchDuplicateRecords entries, groups them by table and writes one indented line per table,
 * listing every field list and reference field in that group.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultiMatchDuplicateRecordsDefinition: PayloadErrorDefinition() {

    override val recommendedAction = "Check de-duplication tasks in ServiceNow for information on all duplicates, then delete duplicate records."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String?
    {
        val errors = rawErrors.filterIsInstance<MultiMatchDuplicateRecords>()
        // Null means none of the given errors is of this kind.
        if (errors.isEmpty()) return null

        val errorsByTable = errors.groupBy { it.table }
        val lines = mutableListOf<String>()

        // Example: two errors on one table give a single line with both field lists and both
        // reference fields, in input order.
        errorsByTable.forEach { (lookupTable, tableErrors) ->

            lines += "${INDENT}Lookup table $lookupTable with fields ${tableErrors.map { it.fields }} and field references ${tableErrors.map { it.fieldReference }}"
        }

        val errorString = recordWithSpace(lines)

        return "Found duplicate records in the following lookup tables using the following fields and references:\n$errorString"
    }


}
