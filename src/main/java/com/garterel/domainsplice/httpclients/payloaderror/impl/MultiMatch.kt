/*
 * Base for multi-match payload errors. Its companion chooses the concrete subclass from how the
 * message begins.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

abstract class MultiMatch(message: String) : PayloadError(message) {
    companion object {
        fun getMultiMatchImpl(message: String): MultiMatch {
            // Prefixes are tested in order and the first match wins. Text matching none becomes
            // MultiMatchGeneric, so any message yields an instance.
            return when {
                message.startsWith("Duplicate dependent") -> MultiMatchDuplicateDependentRecords(message)
                message.startsWith("Found multiple relations") -> MultiMatchRelations(message)
                message.startsWith("Found duplicate records in lookup") -> MultiMatchDuplicateRecords(message)
                else -> MultiMatchGeneric(message)
            }
        }
    }
}
