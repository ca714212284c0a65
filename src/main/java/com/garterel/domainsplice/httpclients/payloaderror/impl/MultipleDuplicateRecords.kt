package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

/**
 * Represents the following ServiceNow error & message format:
 *     error = { "error" : "While processing the identity rules for class ci_object, got multiple duplicate records in table [relationship_type] using fields [referenced_by_labels]",
 *     message = "Message: Couldn't insert item." }
 *
 * Note: in some cases, for referenced_by_labels, the fields will be a single field (e.g. name)
 */
class MultipleDuplicateRecords(message: String): PayloadError(message) {
    /**
     * Text inside the brackets after "duplicate records in table", e.g. relationship_type.
     */
    val ciClass = getDesiredPart(message, "duplicate records in table [", "]", afterLastOccurrence = false)
    /**
     * Splitting on ", " turns "[name, ip]" into [name, ip] and a single field into a one-element
     * list.
     */
    val fields = getDesiredPart(message, "using fields [", "]", afterLastOccurrence = false).split(", ")

    override val definition: MultipleDuplicateRecordsDefinition = MultipleDuplicateRecordsDefinition
}
