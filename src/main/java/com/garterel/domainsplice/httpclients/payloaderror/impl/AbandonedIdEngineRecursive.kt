/*
 * Abandoned error for recursive identification engine calls; it parses no fields.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class AbandonedIdEngineRecursive(message: String) : Abandoned(message) {
    override val definition = AbandonedIdEngineRecursiveDefinition
}
