/*
 * Merges every Unknown error in a batch into one message under a fixed prefix through the base
 * defaultCombine, and pairs it with the default recommendation.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object UnknownDefinition: PayloadErrorDefinition() {
    override val recommendedAction: String = DEFAULT_RECOMMENDATION

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errorPrefix = "Unknown errors detected"
        val errors = rawErrors.filterIsInstance<Unknown>()
        // With no Unknown errors this returns null, rather than a message holding only the prefix.
        return if(errors.isEmpty()) null else defaultCombine(errorPrefix, errors)
    }
}
