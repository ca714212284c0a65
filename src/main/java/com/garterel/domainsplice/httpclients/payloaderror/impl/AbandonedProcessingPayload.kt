/*
 * Abandoned error for messages that report a failure to parse input JSON; it holds no parsed
 * fields.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class AbandonedProcessingPayload(message: String) : Abandoned(message) {
    override val definition = AbandonedProcessingPayloadDefinition
}
