/*
 * Collects reclassification-not-allowed errors under a fixed heading using the shared default
 * layout, and directs users to the reclassification tasks in ServiceNow.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object ReclassificationNotAllowedDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String
        get() = "Check reclassification tasks in ServiceNow for more information about reclassification."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        // Only this subclass is kept, so errors of other types in the same list are left to their
        // own definitions.
        val errors = rawErrors.filterIsInstance<ReclassificationNotAllowed>()
        // Null when no error of this type is present. Otherwise the shared default layout is used.
        return if (errors.isEmpty()) null else defaultCombine("Reclassification Not Allowed errors detected", errors)
    }
}
