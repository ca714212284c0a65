/*
 * Summarises every InsertFailed error in a batch under one heading through the shared
 * defaultCombine helper.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object InsertFailedDefinition: PayloadErrorDefinition() {
    override val recommendedAction = "Address issues stated in the message"

    /**
     * Returns null when the batch holds no InsertFailed errors, so nothing is reported for this
     * kind; the items list is not used.
     */
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<InsertFailed>()
        return if(errors.isEmpty()){ null }
        else defaultCombine("Insertion errors detected", errors)
    }
}
