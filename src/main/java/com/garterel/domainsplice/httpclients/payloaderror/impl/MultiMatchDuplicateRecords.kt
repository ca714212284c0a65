/*
 * Pulls the lookup table, the field list (split on comma and space) and the reference field out of
 * a duplicate-records multi-match message, and links it to its definition.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class MultiMatchDuplicateRecords(message: String): MultiMatch(message) {

    val table = getDesiredPart(message, "lookup table [", "]")
    val fields = getDesiredPart(message, "fields [", "]").split(", ")
    val fieldReference = getDesiredPart(message, "reference field [", "]")

    override val definition: MultiMatchDuplicateRecordsDefinition = MultiMatchDuplicateRecordsDefinition
}
