/*
 * Extracts the relationship name, found between 'with name [' and ']', from a no-such-relationship
 * error message.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class InvalidInputDataNoSuchRelationship(message : String) : InvalidInputData(message) {
    val relationName : String = message.getDesiredPart("with name [", "]")
    override val definition = InvalidInputDataNoSuchRelationshipDefinition
}
