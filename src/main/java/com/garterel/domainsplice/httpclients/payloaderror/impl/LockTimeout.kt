/*
 * Tags a payload error as a lock timeout so that LockTimeoutDefinition can pick it out and report
 * it.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

/**
 * Encapsulates a lock timeout.
 */
class LockTimeout(message: String) : PayloadError(message) {
    override val definition: LockTimeoutDefinition = LockTimeoutDefinition
}
