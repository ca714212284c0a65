/*
 * Builds one report section from the MultiMatchDuplicateDependentRecords errors in a mixed list,
 * grouped by CI class, and supplies the recommended action. Other error types are ignored and the
 * items argument is unused.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultiMatchDuplicateDependentRecordsDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Check de-duplication tasks for information about all duplicates, and then delete duplicate records from the CMDB."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<MultiMatchDuplicateDependentRecords>()

        // With none of its errors present, null is returned instead of an empty section.
        if (errors.isEmpty()) {
            return null
        }

        val errorsByClass = errors.groupBy { error -> error.ciClass }
        val errorStrings = errorsByClass.map { (ciClass, classErrors) ->
            "${INDENT}CI Class $ciClass with relationships ${classErrors.map { it.relationship }} affecting resources with sys_ids ${classErrors.map { it.sysId }}."
        }
        val errorString = errorStrings.recordWithSpace()

        return "Duplicate dependent records found with the following relationships, classes, and sys_ids:\n$errorString"
    }
}
