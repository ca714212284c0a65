/*
 * Builds one summary message from every TypeConflictInQualification in a batch of payload errors.
 * It puts each conflicting pair of items on its own indented line, and returns null when the batch
 * holds none.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object TypeConflictInQualificationDefinition: PayloadErrorDefinition() {
    override val recommendedAction: String = "Remove one of the qualification paths for the listed items."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        // Errors of any other kind in rawErrors are skipped, and items is not read.
        val errors = rawErrors.filterIsInstance<TypeConflictInQualification>()
        if(errors.isEmpty())
            return null

        val lines = errors.map {
            "$INDENT${logItemFromJson(it.firstItem, true)} and ${logItemFromJson(it.secondItem, true)}"
        }
        val errorString = recordWithSpace(lines)
        return "Type conflicts found for the following items in the qualification chain:\n$errorString"
    }
}
