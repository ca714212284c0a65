/*
 * Turns a ServiceNow record response into outbound or inbound relation objects. Each function
 * reads the record's own sys_id from result.attributes, then maps every entry of the matching
 * relations array to a relation built from the entry's sys_id, type value and target value, each
 * passed through toSysId. A JsonException from a missing field or wrong shape anywhere is logged
 * and yields an empty list, so one bad entry discards every relation of the record.
 */
@file:JvmName("ServiceNowRelationKt")

package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Parses the list of Outbound Relations from a ServiceNow response.
 */
fun ObjectNode.getOutboundRelations(logger: SimpleLogger?) : List<ServiceNowOutboundRelation> {
    return try {
        val jsonContainer = asDocumentRoot()
        val resultObject = jsonContainer.dig("result").asJsonObject()
        val mySysId = resultObject.dig("attributes", "sys_id").asString().toSysId() // Getting the _OUR_ sys_id from our result.
        resultObject.dig("outbound_relations").asJsonArray().map { it.asJsonObject() }.map {
            val sysId = it.dig("sys_id").asString().toSysId()
            val typeSysId = it.dig("type", "value").asString().toSysId()
            val targetSysId = it.dig("target", "value").asString().toSysId()
            ServiceNowOutboundRelation(sysId, mySysId, typeSysId, targetSysId)
        }
    } catch (e: JsonException) {
        logger?.warnAndDebug("Could not parse outbound relations for json object. ${e.localizedMessage}", e)
        // An empty list here looks the same to callers as a record that has no relations.
        listOf()
    }
}

fun ObjectNode.getInboundRelations(logger: SimpleLogger?) : List<ServiceNowInboundRelation> {
    return try {
        val jsonContainer = asDocumentRoot()
        val resultObject = jsonContainer.dig("result").asJsonObject()
        val mySysId = resultObject.dig("attributes", "sys_id").asString().toSysId() // Getting the _OUR_ sys_id from our result.
            resultObject.dig("inbound_relations").asJsonArray().map { it.asJsonObject() }.map {
                val sysId = it.dig("sys_id").asString().toSysId()
                val typeSysId = it.dig("type", "value").asString().toSysId()
                // Inbound entries are also read from target.value; that value becomes the fourth
                // constructor argument, named parent here.
                val parentSysId = it.dig("target", "value").asString().toSysId()
                ServiceNowInboundRelation(sysId, mySysId, typeSysId, parentSysId)
            }
    } catch (e: JsonException) {
        logger?.warnAndDebug("Could not parse inbound relations for json object. ${e.localizedMessage}", e)
        listOf()
    }
}
