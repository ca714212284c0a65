/*
 * Catch-all for abandoned messages that match none of the known prefixes.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class AbandonedGeneric(message: String) : Abandoned(message) {
    override val definition = AbandonedGenericDefinition
}
