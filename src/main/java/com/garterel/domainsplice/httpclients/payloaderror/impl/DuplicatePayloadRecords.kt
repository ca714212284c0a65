/*
 * Parses a duplicate-records error message into a CI class name and, when present, the affected
 * record indices.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class DuplicatePayloadRecords(message: String): PayloadError(message) {

    val affectedIndices: Set<Int>
    val ciClass: String

    init {
        // Keeps the first and last space-separated tokens, so "2 and 5" gives {2, 5}, and two
        // equal numbers collapse to one entry.
        affectedIndices = if (message.contains("(index")) {
            val indexStatement = getDesiredPart(message, "(index ", ")").split(" ")
            setOf(indexStatement.first().toInt(), indexStatement.last().toInt())
        } else {
            emptySet()
        }

        ciClass = getDesiredPart(message, "using className [", "]")
    }

    override val definition: DuplicatePayloadRecordsDefinition = DuplicatePayloadRecordsDefinition

}
