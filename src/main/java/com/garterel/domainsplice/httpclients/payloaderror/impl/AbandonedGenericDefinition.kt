/*
 * Combines the catch-all abandoned errors under one heading using the shared defaultCombine
 * formatting, with the default recommendation.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object AbandonedGenericDefinition : PayloadErrorDefinition() {
    override val recommendedAction = DEFAULT_RECOMMENDATION

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<AbandonedGeneric>()
        // Returns null for an empty filtered list, so defaultCombine is only called with at least
        // one error.
        return if (errors.isEmpty()) null else defaultCombine("Abandoned errors detected", errors)
    }
}
