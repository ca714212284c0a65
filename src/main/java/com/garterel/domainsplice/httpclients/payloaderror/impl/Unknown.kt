/*
 * A payload error that holds only its message and points to the UnknownDefinition singleton.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class Unknown(message: String) : PayloadError(message) {
    override val definition: UnknownDefinition = UnknownDefinition
}
