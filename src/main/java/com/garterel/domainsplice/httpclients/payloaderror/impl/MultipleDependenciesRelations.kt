package com.garterel.domainsplice.httpclients.payloaderror.impl

/**
 * Error for "Found multiple dependent relation items [...] and [...]" messages; holds the parent/child
 * item indexes and relation types of both relations.
 */
class MultipleDependenciesRelations(message: String): MultipleDependencies(message) {

    /**
     * Each index is read from the first "[{"parent":" block and the "and [{"parent":" block,
     * ending at the next comma.
     */
    val parent1Index = getDesiredPart(message, "Found multiple dependent relation items [{\"parent\":", ",", afterLastOccurrence = false).toInt()
    val parent2Index = getDesiredPart(message, "and [{\"parent\":", ",", afterLastOccurrence = false).toInt()

    val relationType1 = getDesiredPart(message, "\"type\":\"", "\"}]", afterLastOccurrence = false)
    /**
     * First and last occurrences split the two relations, so the message must hold exactly two
     * blocks.
     */
    val child1Index = getDesiredPart(message, "\"child\":", ",", afterLastOccurrence = false).toInt()
    val child2Index = getDesiredPart(message, "\"child\":", ",", afterLastOccurrence = true).toInt()
    val relationType2 = getDesiredPart(message, "\"type\":\"", "\"}]", afterLastOccurrence = true)

    override val definition: MultipleDependenciesRelationsDefinition = MultipleDependenciesRelationsDefinition
}
