package com.garterel.domainsplice.httpclients.payloaderror.impl

/**
 * Represents a generic MultiMatch error when none of the more specific MultiMatch classes
 * is matched.
 */
class MultiMatchGeneric(message: String): MultiMatch(message) {

    /**
     * Pairs fallback errors with the definition that combines them generically.
     */
    override val definition: MultiMatchGenericDefinition = MultiMatchGenericDefinition
}
