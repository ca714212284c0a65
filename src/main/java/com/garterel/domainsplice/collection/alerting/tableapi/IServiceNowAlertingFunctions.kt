/*
 * Helpers shared by the ServiceNow table-API factories: they turn a response's result array into
 * records of the configured destination type, build an alert description, pick the first non-blank
 * value and map criticality to a severity label. Parse failures are logged and dropped instead of
 * thrown, so a malformed row or response yields fewer records or none. The JvmName makes Java
 * callers see these functions as IServiceNowAlertingFactoryKt.
 */
@file:JvmName("IServiceNowAlertingFactoryKt")

package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecords
import com.garterel.domainsplice.model.vrops.Criticality
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Extension function for converting an [ObjectNode] into a [ServiceNowAlertingRecords] given the [ServiceNowAlertingDestination] configured
 * for this instance of TVS.
 */
fun ObjectNode.toServiceNowAlertingRecords(
    alertingConfig: AlertingConfig,
    logger: SimpleLogger?,
    callerIdFunction: (JsonObject) -> String
): ServiceNowAlertingRecords {
    return ServiceNowAlertingRecords(
        try {
            // Expects a body shaped as {"result": [...]}. The factory that matches
            // serviceNowDestination converts each element, and mapNotNull drops any element that
            // fails or comes back null.
            this.asDocumentRoot().dig("result").asJsonArray().mapNotNull {
                try {
                    when (alertingConfig.serviceNowDestination) {
                        ServiceNowAlertingDestination.INCIDENT -> ServiceNowIncidentFactory.fromJson(
                            alertingConfig = alertingConfig,
                            jsonObject = it.asJsonObject(),
                            callerIdFunction = callerIdFunction
                        )
                        ServiceNowAlertingDestination.ALERT -> ServiceNowAlertFactory.fromJson(
                            alertingConfig = alertingConfig,
                            jsonObject = it.asJsonObject(),
                            callerIdFunction = callerIdFunction
                        )
                        ServiceNowAlertingDestination.EVENT -> ServiceNowEventFactory.fromJson(
                            alertingConfig = alertingConfig,
                            jsonObject = it.asJsonObject(),
                            callerIdFunction = callerIdFunction
                        )
                    }
                } catch (t: JsonException) {
                    // A JsonException here skips only this element, and the rest are still
                    // converted.
                    logger?.warnAndDebug(
                        "Could not create ServiceNow ${alertingConfig.serviceNowDestination} from json: ${t.localizedMessage}",
                        t
                    )

                    null
                }
            }
        } catch (t: JsonException) {
            logger?.warnAndDebug(
                "Could not parse result array from ServiceNow alerting destination ${alertingConfig.serviceNowDestination}: ${t.localizedMessage}",
                t
            )
            // If the result array is missing or unreadable, the whole response becomes an empty
            // record list.
            listOf()
        }
    )
}

fun getDescription(vropsAlert: VROpsAlert): String {
    // For example, name "CPU high" with id "a1" gives "CPU high - a1".
    return vropsAlert.name + " - " + vropsAlert.id
}

/**
 * Returns the first value in [values] that is not null and does not represent a blank string (null, "", "   ", etc)
 *
 * This will simply return an empty string if all values are blank.
 */
fun coalesce(vararg values: Any?): Any {
    // Values are checked in order, so earlier arguments win, and non-strings are tested through
    // toString(); for example coalesce(null, "  ", 2) returns 2.
    return values.firstOrNull { it != null && !it.toString().isBlank() } ?: ""
}

fun Criticality.toSeverity(): String {
    // AUTO and UNKNOWN fall back to "Critical". The when is exhaustive, so a new Criticality
    // constant will not compile until it is mapped here.
    return when (this) {
        Criticality.AUTO -> "Critical"
        Criticality.UNKNOWN -> "Critical"
        Criticality.CRITICAL -> "Critical"
        Criticality.IMMEDIATE -> "Major"
        Criticality.WARNING -> "Warning"
        Criticality.INFORMATION -> "OK"
        Criticality.NONE -> "Clear"
    }
}
