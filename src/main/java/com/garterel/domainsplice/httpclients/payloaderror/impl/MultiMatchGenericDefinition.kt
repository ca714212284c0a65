/*
 * Reports multi-match errors that matched no more specific kind: combine keeps only
 * MultiMatchGeneric entries, returns null when there are none, and otherwise passes them to
 * defaultCombine under a fixed heading.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultiMatchGenericDefinition: PayloadErrorDefinition() {

    override val recommendedAction = DEFAULT_RECOMMENDATION

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String?
    {
        val errors = rawErrors.filterIsInstance<MultiMatchGeneric>()
        if (errors.isEmpty()) return null

        return defaultCombine("Multi-Match errors detected", errors)
    }
}
