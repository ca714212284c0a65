/*
 * Collects the detail of each AbandonedDetectedError into one indented list under a single
 * heading, with the default recommendation; errors of other types in the input are ignored.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object AbandonedDetectedErrorDefinition : PayloadErrorDefinition() {
    override val recommendedAction = DEFAULT_RECOMMENDATION

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<AbandonedDetectedError>()
        // With no matching errors it returns null rather than an empty heading.
        if (errors.isEmpty()) {
            return null
        }
        val errorString = recordWithSpace(errors.map { INDENT + it.detail })
        return "Abandoned due to the following errors:\n$errorString"
    }
}
