/*
 * Reads the "result" array of a ServiceNow response and turns each entry into a
 * ServiceNowReferencedTable tagged with the caller's table type. Each entry's sys_id must be
 * exactly 32 hex characters. Entries that raise a JsonException are skipped, with a warning if a
 * logger is given.
 */
@file:JvmName("ServiceNowReferencedTableKt")

package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

fun String.toSysId(): String {
    val pattern = Regex("[0-9a-fA-F]{32}")
    // Regex.matches requires the whole string to fit, so a 33-character or hyphenated id throws
    // SysIdFormatException.
    if (!pattern.matches(this)) throw SysIdFormatException(this)
    return this
}

fun String.toTableType(): String {
    // this function always returns the string unchanged
    // however, keeping this here to remain consistent with String::toSysId
    return this
}

fun ObjectNode.getServiceNowReferencedTable(
    tableType: String,
    logger: SimpleLogger? = null
): List<ServiceNowReferencedTable> {
    val serviceNowPayload = this.asDocumentRoot()

    return serviceNowPayload
        .dig("result")
        .asJsonArray()
        .mapNotNull {
            try {
                // Check to ensure that the output is a table
                val json = it.asJsonObject()
                ServiceNowReferencedTable(
                    tableType = tableType,
                    sysId = json.dig("sys_id").asString().toSysId(),
                    json = json
                )
            } catch (e: JsonException) {
                logger?.warn("Table from ServiceNow is not a valid json object. ${e.localizedMessage}")
                logger?.debug("Table from ServiceNow is not a valid json object. ${e.localizedMessage}", e)
                // Returning null makes mapNotNull drop this entry, so one bad element does not
                // fail the whole list.
                null
            }
        }
}
