/*
 * Summarises invalid-record errors by the payload index they reference, with one indented line per
 * distinct index under a shared heading. It returns null when the list holds no such errors.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object InvalidInputDataInvalidRecordDefinition : PayloadErrorDefinition() {
    override val recommendedAction = CONTACT_SUPPORT
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>) : String? {
        val errors = rawErrors.filterIsInstance<InvalidInputDataInvalidRecord>()
        if(errors.isEmpty()) {
            return null
        } else {
            val errorsByBadIndex = errors.groupBy { err -> err.index }
            // The count is the number of errors naming that index, so three errors with index 4
            // yield 'Index 4 in a total of 3 sent relations'.
            val lines = errorsByBadIndex.map { (index, affectedErrors) ->
                "${INDENT}Index $index in a total of ${affectedErrors.size} sent relations"
            }
            val errorString = lines.recordWithSpace()
            return "Detected relation references to indicies that are not in the payload.\n${errorString}"
        }
    }
}
