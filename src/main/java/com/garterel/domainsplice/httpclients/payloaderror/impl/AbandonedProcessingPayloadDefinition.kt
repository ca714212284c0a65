/*
 * Describes abandoned payload processing with a support-contact recommendation and a single fixed
 * summary line.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

/**
 * Processing of the payload got aborted due to other errors.
 */
object AbandonedProcessingPayloadDefinition : PayloadErrorDefinition() {

    override val recommendedAction: String
        get() = CONTACT_SUPPORT

    /**
     * Both the raw errors and the items are ignored, so the same message comes back whether or not
     * any matching errors exist.
     */
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String {
        return "Error occurred during parsing JSON payload"
    }

}
