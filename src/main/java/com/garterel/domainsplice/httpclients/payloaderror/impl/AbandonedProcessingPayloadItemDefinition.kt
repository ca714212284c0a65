/*
 * Builds the summary for payload items that were abandoned because an item they depend on had
 * errors. combine keeps only AbandonedProcessingPayloadItem errors and renders each one as a
 * single indented line, passing both of its JSON documents through logItemFromJson. It joins the
 * lines with recordWithSpace beneath a heading.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

/**
 * Processing of the payload item got aborted, because it depends on another payload item that has errors
 */
object AbandonedProcessingPayloadItemDefinition : PayloadErrorDefinition() {

    override val recommendedAction: String
        get() = "Resolve the error for the dependent payload item."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<AbandonedProcessingPayloadItem>()

        // Null when no matching errors exist, so no empty heading is produced.
        if (errors.isEmpty()) {
            return null
        }

        val errorString = errors.map { error ->
            "$INDENT${logItemFromJson(error.item, true)} depends on ${logItemFromJson(error.dependsOnItem, true)}"
        }.recordWithSpace()

        return "Abandoned processing payload due to errors with item it depends on:\n$errorString"
    }

}
