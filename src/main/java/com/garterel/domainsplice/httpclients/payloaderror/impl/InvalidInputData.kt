/*
 * Base for invalid-input payload errors, with a factory that picks the concrete subclass by
 * matching the message text against known openings and fragments.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

abstract class InvalidInputData(
    message: String
): PayloadError(message) {
    companion object {
        fun getInvalidInputDataImpl(message: String): InvalidInputData {
            // Branches are tried in order and the first match wins. Both record-index wordings map
            // to InvalidInputDataInvalidRecord, and any unmatched message falls back to
            // InvalidInputDataGeneric, so no message goes unclassified.
            return when {
                message.startsWith("Found invalid sys_id in payload") -> InvalidInputDataSysId(message)
                message.startsWith("In payload no data source exist") -> InvalidInputDataNoDataSource(message)
                message.startsWith("In payload invalid data source") -> InvalidInputDataInvalidDataSource(message)
                message.startsWith("No such relationship with name") -> InvalidInputDataNoSuchRelationship(message)
                message.contains("has invalid parent record index") -> InvalidInputDataInvalidRecord(message)
                message.contains("has invalid child record index") -> InvalidInputDataInvalidRecord(message)
                else -> InvalidInputDataGeneric(message)
            }
        }
    }
}
