/*
 * Fallback invalid-input error for messages that match no specific pattern in the factory.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class InvalidInputDataGeneric(
    message: String
): InvalidInputData(message) {
    override val definition = InvalidInputDataGenericDefinition
}
