/*
 * Turns one abandoned-processing message into a typed PayloadError by testing its leading text
 * against known prefixes, falling back to a generic type. Summary messages about too many errors
 * yield null instead. Each subclass chosen here parses its own fields from the message and points
 * to a definition object that later merges errors of that type.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

abstract class Abandoned(
        message: String) : PayloadError(message) {
    companion object {
        fun getAbandonedImpl(message: String): Abandoned? {
            // Summary messages about too many errors do not produce an error of their own
            if (message.contains("Too many other errors") || message.contains("Abandoned due to too many errors")) {
                return null
            }
            // Branches are tested top to bottom and the first match wins; for example, "Can't find
            // matched record with sys_id [x] on table [task]" becomes AbandonedCantFindRecord.
            return when {
                // Both spellings are accepted, with one or two spaces before payload.
                message.startsWith("Abandoning processing payload item") ||
                message.startsWith("Abandoning processing  payload item") -> {
                    AbandonedProcessingPayloadItem(message)
                }
                message.startsWith("Can't find matched record with sys_id") -> {
                    AbandonedCantFindRecord(message)
                }
                message.startsWith("Identification engine API got called recursively") -> {
                    AbandonedIdEngineRecursive(message)
                }
                message.startsWith("Detected error while processing payload from") -> {
                    AbandonedDetectedError(message)
                }
                message.startsWith("While processing relations encountered errors") -> {
                    AbandonedProcessingError(message)
                }
                message.startsWith("Error occurred during parsing input json") -> {
                    AbandonedProcessingPayload(message)
                }
                else -> {
                    AbandonedGeneric(message)
                }
            }
        }
    }
}
