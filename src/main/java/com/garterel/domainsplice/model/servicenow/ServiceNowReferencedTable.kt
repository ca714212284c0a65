/*
 * Holds one ServiceNow record's table type, sys_id and raw JSON object.
 */
package com.garterel.domainsplice.model.servicenow

import com.garterel.pendant.JsonObject

data class ServiceNowReferencedTable(
    val tableType: String,
    val sysId: String,
    val json: JsonObject
)
