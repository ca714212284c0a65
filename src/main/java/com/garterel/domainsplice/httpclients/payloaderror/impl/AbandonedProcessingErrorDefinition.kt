/*
 * Lists each AbandonedProcessingError's parsed payload item, formatted by logItemFromJson, as an
 * indented line under one heading, and asks the reader to check the message.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object AbandonedProcessingErrorDefinition : PayloadErrorDefinition() {
    override val recommendedAction = "Check message for details."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<AbandonedProcessingError>()
        // Returns null when the list holds no errors of this type, so no empty heading is
        // returned.
        if (errors.isEmpty()) {
            return null
        }
        val errorString = recordWithSpace(errors.map{ INDENT + logItemFromJson(it.item, true)})
        return "Could not process the following payload items:\n$errorString"
    }
}
