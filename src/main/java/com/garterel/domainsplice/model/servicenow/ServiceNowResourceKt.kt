/*
 * Builds resource types and resources from ServiceNow responses whose payload sits under result,
 * either as an array of rows or as a single row. A row's class is read from its sys_class_name
 * field. The type helpers let JsonException escape to the caller, while the resource builders
 * catch it, log it and return an empty list or null instead.
 */
@file:JvmName("ServiceNowResourceKt")

package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode
import com.vmware.vrops.logging.AdapterLoggerFactory

// Utility functions for constructing ResourceTypes
@Throws(JsonException::class)
fun ObjectNode.getServiceNowResourceTypeForArr(): ServiceNowResourceType {
    val jsonContainer = asDocumentRoot()
    // Takes the class from the first row only, so that one class stands for the whole array.
    return ServiceNowResourceType(jsonContainer.dig("result").asJsonArray().first().asJsonObject().getServiceNowResourceType())
}

@Throws(JsonException::class)
fun ObjectNode.getServiceNowResourceTypeForIndividual(): ServiceNowResourceType {
    val jsonContainer = asDocumentRoot()
    return ServiceNowResourceType(jsonContainer.dig("result").asJsonObject().getServiceNowResourceType())
}

@Throws(JsonException::class)
fun JsonObject.getServiceNowResourceType(): String = dig("sys_class_name").asString()

// Utility functions for constructing Resources from ServiceNow data.
fun ObjectNode.getServiceNowResources(loggerFactory: AdapterLoggerFactory? = null): List<ServiceNowResource> {
    val logger = loggerFactory.makeLogger("getServiceNowResources")

    return try {
        val jsonContainer = asDocumentRoot()
        // mapNotNull drops rows that fail to parse, so one bad row does not empty the list; a
        // missing or non-array result falls to the outer catch and gives an empty list.
        jsonContainer.dig("result").asJsonArray().mapNotNull { jsonElem ->
            try {
                // Each resource gets the class of its own row.
                val ci = jsonElem.asJsonObject()
                ServiceNowResource(ServiceNowResourceType(ci.getServiceNowResourceType()), ci, loggerFactory)
            } catch (e: JsonException) {
                logger.warnAndDebug("CI from ServiceNow is not a valid json object. ${e.localizedMessage}", e)
                null
            }
        }
    } catch (e: JsonException) {
        logger.warnAndDebug("Could not parse ServiceNow resource result array: ${e.message}", e)
        listOf()
    }
}

fun ObjectNode.getServiceNowResource(loggerFactory: AdapterLoggerFactory? = null): ServiceNowResource? {
    val logger = loggerFactory.makeLogger("getServiceNowResource")

    return try {
        // The class is read before the row is wrapped, so a row without sys_class_name yields null
        // like any other parse failure.
        val resourceType = getServiceNowResourceTypeForIndividual()
        val jsonContainer = asDocumentRoot()
        ServiceNowResource(resourceType, jsonContainer.dig("result").asJsonObject(), loggerFactory)
    } catch (e: JsonException) {
        logger.warnAndDebug("CI from ServiceNow is not a valid json object. ${e.localizedMessage}", e)
        null
    }
}
