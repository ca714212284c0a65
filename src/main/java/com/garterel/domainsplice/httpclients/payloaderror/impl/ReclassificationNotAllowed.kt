/*
 * Error type for a reclassification-not-allowed message, reported through
 * ReclassificationNotAllowedDefinition.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class ReclassificationNotAllowed(message: String) : PayloadError(message) {
    override val definition: ReclassificationNotAllowedDefinition = ReclassificationNotAllowedDefinition
}
