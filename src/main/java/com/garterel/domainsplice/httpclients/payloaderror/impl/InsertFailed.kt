/*
 * Payload error that carries only its message and links to InsertFailedDefinition for summarising.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class InsertFailed(
    message: String
): PayloadError(message) {
    override val definition = InsertFailedDefinition
}
