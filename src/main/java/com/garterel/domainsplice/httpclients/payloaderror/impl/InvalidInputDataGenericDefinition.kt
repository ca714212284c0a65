/*
 * Summarises the InvalidInputDataGeneric errors of a batch under one heading, paired with the
 * default recommendation.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object InvalidInputDataGenericDefinition: PayloadErrorDefinition() {
    override val recommendedAction = DEFAULT_RECOMMENDATION

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        // Only the generic subclass is picked up, so errors classified as a specific invalid-input
        // kind are not included in this summary.
        val errors = rawErrors.filterIsInstance<InvalidInputDataGeneric>()
        return if(errors.isEmpty()){ null }
        else defaultCombine("Invalid Input Data errors detected", errors)
    }
}
