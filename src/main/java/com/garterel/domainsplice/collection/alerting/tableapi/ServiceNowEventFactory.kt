/*
 * Maps ServiceNow event records to and from JSON and builds them from vROps alerts. Three methods
 * build request bodies for open, update and close, and each fills only the fields that step needs.
 * fromJson reads a table API record with each field under "value" and returns null for records
 * that fail its checks. fromVROpsAlert builds a new record with no system id, taking the
 * resolution state from the alert's status.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.collection.alerting.IServiceNowAlertingClient
import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.helper.getInstantFromString
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.helper.safelyDigForString
import com.garterel.domainsplice.model.servicenow.ServiceNowEvent
import com.garterel.domainsplice.model.vrops.AlertStatus
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonObject
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID

/**
 * Implementation of [IServiceNowAlertingFactory] for [Events][ServiceNowEvent].
 * Provides conversion to [JsonObjects][JsonObject] used in requests against the [IServiceNowAlertingClient].
 */
object ServiceNowEventFactory : IServiceNowAlertingFactory<ServiceNowEvent> {
    /**
     * The body mixes fields from the record (description, resolution_state, cmdb_ci, severity)
     * with settings from alertingConfig, and "source" is a fixed literal. For state, the literal
     * "Ready" is passed as the second argument to coalesce.
     */
    override fun toOpenJson(alertingRecord: ServiceNowEvent, alertingConfig: AlertingConfig): ObjectNode =
        jsonObject(
            "description" to alertingRecord.description,
            "caller_id" to alertingConfig.callerId,
            "category" to coalesce(alertingConfig.category),
            "subcategory" to coalesce(alertingConfig.subcategory),
            "business_service" to coalesce(alertingConfig.businessService),
            "contact_type" to coalesce(alertingConfig.contactType),
            "state" to coalesce(alertingConfig.state, "Ready"),
            "resolution_state" to alertingRecord.resolutionState,
            "hold_reason" to coalesce(alertingConfig.onHoldReason),
            "impact" to coalesce(alertingConfig.impact),
            "urgency" to coalesce(alertingConfig.urgency),
            "cmdb_ci" to alertingRecord.associatedCi.toString(),
            "severity" to alertingRecord.severity.toString(),
            "source" to "VMwareTVS"
        )

    /**
     * An update sends only the configuration item, so no other field changes after the event is
     * opened.
     */
    override fun toUpdateJson(alertingRecord: ServiceNowEvent, alertingConfig: AlertingConfig): ObjectNode =
        jsonObject(
            "cmdb_ci" to alertingRecord.associatedCi.toString()
        )

    /**
     * Closing sends only the record's own resolution state. A record built by fromVROpsAlert from
     * a CANCELED alert already holds alertingConfig.serviceNowCloseState here.
     */
    override fun toCloseJson(alertingRecord: ServiceNowEvent, alertingConfig: AlertingConfig): ObjectNode =
        jsonObject(
            "resolution_state" to alertingRecord.resolutionState
        )

    override fun fromJson(
        alertingConfig: AlertingConfig,
        jsonObject: JsonObject,
        callerIdFunction: (JsonObject) -> String
    ): ServiceNowEvent? =
        try {
            // A description without " - " yields the whole string from substringAfterLast, which
            // then fails the UUID check. For example, "Disk full -
            // 123e4567-e89b-12d3-a456-426614174000" passes, while "Disk full" does not.
            val description = jsonObject.dig("description", "value").asString()
            // Only events whose description ends in a UUID are accepted
            UUID.fromString(description.substringAfterLast(" - "))

            ServiceNowEvent(
                systemId = jsonObject.dig("sys_id", "value").asString(),
                resolutionState = jsonObject.dig("resolution_state", "value").asString(),
                description = description,
                callerId = callerIdFunction.invoke(jsonObject),
                openedTime = getInstantFromString(jsonObject, "time_of_event"),
                updatedTime = getInstantFromString(jsonObject, "sys_updated_on"),
                closedTime = null,
                severity = jsonObject.safelyDigForString(listOf("severity", "value")),
                associatedCi = jsonObject.safelyDigForString(listOf("cmdb_ci", "value")),
                associatedAlertingConfig = null,
                json = jsonObject
            )
        } catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException raised in the try block, including a failed UUID parse,
            // ends here, so the caller gets null instead of an exception.
            null
        } catch (e: NumberFormatException) {
            null
        }

    override fun fromVROpsAlert(
        vropsHost: String,
        serviceNowAlertingClient: IServiceNowAlertingClient,
        alertingConfig: AlertingConfig,
        vropsAlert: VROpsAlert
    ): ServiceNowEvent {
        // The positional arguments follow the order of the named ones in fromJson: system id,
        // resolution state, description, caller id, then the opened, updated and closed times,
        // severity and configuration item.
        return ServiceNowEvent(
            null,
            if (vropsAlert.status != AlertStatus.CANCELED) {
                // Any status other than CANCELED, including a null status, gets the open state.
                alertingConfig.serviceNowOpenState
            } else {
                alertingConfig.serviceNowCloseState
            },
            getDescription(vropsAlert),
            alertingConfig.callerId,
            vropsAlert.startTime,
            vropsAlert.updateTime,
            vropsAlert.cancelTime,
            vropsAlert.alertLevel.toSeverity(),
            null,
            associatedAlertingConfig = alertingConfig,
            json = null
        )
    }
}
