/*
 * Reports recursive identification engine calls as one fixed sentence with a count, and advises
 * contacting support.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object AbandonedIdEngineRecursiveDefinition : PayloadErrorDefinition() {
    override val recommendedAction = CONTACT_SUPPORT

    /**
     * The count is rawErrors.size without filtering by type, and an empty list still gives a
     * message that reads 0 times.
     */
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String {
        return "Identification engine API got called recursively, aborting (occurred ${rawErrors.size} times)."
    }
}
