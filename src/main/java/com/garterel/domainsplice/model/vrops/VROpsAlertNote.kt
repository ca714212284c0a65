/*
 * Reads the "alertNotes" array into VROpsAlertNote values. A note that fails to parse is logged
 * and skipped. A failure reading the array itself gives an empty list.
 */
package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

data class VROpsAlertNote(val creationTimeUTC: Long, val note: String)

fun ObjectNode.getVROpsAlertNotes(logger: SimpleLogger? = null): List<VROpsAlertNote> {
    return try {
        val json = asDocumentRoot()
        json.dig("alertNotes").asJsonArray().mapNotNull {
            try {
                // The timestamp is read as an integer and then widened to Long.
                val creationTime = it.asJsonObject().dig("creationTimeUTC").asInteger().toLong()
                VROpsAlertNote(creationTime, it.asJsonObject().dig("note").asString())
            } catch (e: JsonException) {
                logger?.warnAndDebug("Alert Note from Aria Operations is not a valid json object. ${e.localizedMessage}", e)
                null
            }
        }
    } catch (e: JsonException) {
        logger?.warnAndDebug("Could not parse alertNotes from Aria Operations alerts response ${e.message}", e)
        listOf()
    }
}
