/*
 * Maps between Aria Operations alerts, ServiceNow alert records and the JSON sent to or read from
 * the table API for the ALERT destination. fromVROpsAlert builds a record that has no system id
 * yet. The toOpen, toUpdate and toClose methods turn a record plus configuration into request
 * bodies. fromJson rebuilds a record from a row whose fields hold value and display_value entries.
 * Whether a record is open or closed is decided against the configured serviceNowOpenState and
 * serviceNowCloseState.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.collection.alerting.IServiceNowAlertingClient
import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.helper.getInstantFromString
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.helper.safelyDigForString
import com.garterel.domainsplice.model.servicenow.ServiceNowAlert
import com.garterel.domainsplice.model.vrops.AlertStatus
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonObject
import com.fasterxml.jackson.databind.node.ObjectNode

object ServiceNowAlertFactory : IServiceNowAlertingFactory<ServiceNowAlert> {

    override fun toOpenJson(alertingRecord: ServiceNowAlert, alertingConfig: AlertingConfig): ObjectNode {
        // Configured fields take precedence: state uses the configured state and falls back to the
        // record's state only when the configured one is blank. Other configured fields become ""
        // when they are blank.
        return jsonObject(
                "description" to alertingRecord.description,
                "short_description" to alertingRecord.shortDescription,
                "caller_id" to alertingConfig.callerId,
                "category" to coalesce(alertingConfig.category),
                "subcategory" to coalesce(alertingConfig.subcategory),
                "business_service" to coalesce(alertingConfig.businessService),
                "contact_type" to coalesce(alertingConfig.contactType),
                "state" to coalesce(alertingConfig.state, alertingRecord.state),
                "hold_reason" to coalesce(alertingConfig.onHoldReason),
                "impact" to coalesce(alertingConfig.impact),
                "urgency" to coalesce(alertingConfig.urgency),
                "cmdb_ci" to alertingRecord.associatedCi.toString(),
                "severity" to alertingRecord.severity.toString(),
                "source" to "VMwareTVS"
        ).apply {
            // A record built from a canceled alert is inactive, so the open payload then also
            // carries the close code and notes.
            if (!alertingRecord.isActive) {
                put("close_code", "Closed/Resolved by Caller")
                put("close_notes", "Closed/Resolved by ${alertingRecord.callerId} via VMwareTVS")
            }
        }
    }

    override fun toUpdateJson(alertingRecord: ServiceNowAlert, alertingConfig: AlertingConfig): ObjectNode {
        // Only the configuration item goes into the update body; description, state and severity
        // are not included.
        return jsonObject(
                "cmdb_ci" to alertingRecord.associatedCi.toString()
        )
    }

    override fun toCloseJson(alertingRecord: ServiceNowAlert, alertingConfig: AlertingConfig): ObjectNode {
        return jsonObject(
                "state" to alertingRecord.state,
                "close_code" to "Closed/Resolved by Caller",
                "close_notes" to "Closed/Resolved by ${alertingRecord.callerId} via VMwareTVS"
        )
    }

    override fun fromJson(
        alertingConfig: AlertingConfig,
        jsonObject: JsonObject,
        callerIdFunction: (JsonObject) -> String
    ): ServiceNowAlert {
        // Every field is read from its value entry except the active flag and severity, which use
        // display_value. closedTime and associatedAlertingConfig stay null.
        return ServiceNowAlert(
                systemId = jsonObject.dig("sys_id", "value").asString(),
                isActive = safelyDigForString(
                        jsonObject = jsonObject,
                        path = listOf("state", "display_value")
                ).let {
                    // Inactive only when the state's display value equals the configured close
                    // state; any other result counts as active.
                    return@let when (it) {
                        alertingConfig.serviceNowCloseState -> false
                        else -> true
                    }
                },
                state = jsonObject.dig("state", "value").asString(),
                openedTime = getInstantFromString(
                        jsonObject = jsonObject,
                        fieldName = "sys_created_on"
                ),
                updatedTime = getInstantFromString(
                        jsonObject = jsonObject,
                        fieldName = "sys_updated_on"
                ),
                closedTime = null,
                severity = safelyDigForString(
                        jsonObject = jsonObject,
                        path = listOf("severity", "display_value")
                ),
                callerId = callerIdFunction(jsonObject),
                shortDescription = jsonObject.dig("short_description", "value").asString(),
                description = safelyDigForString(
                        jsonObject = jsonObject,
                        path = listOf("description", "value")
                ) ?: "",
                associatedCi = safelyDigForString(
                        jsonObject = jsonObject,
                        path = listOf("cmdb_ci", "value")
                ),
                associatedAlertingConfig = null,
                json = jsonObject
        )
    }

    override fun fromVROpsAlert(
        vropsHost: String,
        serviceNowAlertingClient: IServiceNowAlertingClient,
        alertingConfig: AlertingConfig,
        vropsAlert: VROpsAlert
    ): ServiceNowAlert {
        // No ServiceNow system id or JSON exists yet, so both are null. For example, a CRITICAL
        // alert that was canceled gives severity "Critical", isActive false and the configured
        // close state.
        return ServiceNowAlert(
            systemId = null,
            isActive = vropsAlert.status != AlertStatus.CANCELED,
            state = if (vropsAlert.status != AlertStatus.CANCELED) {
                alertingConfig.serviceNowOpenState
            } else {
                alertingConfig.serviceNowCloseState
            },
            openedTime = vropsAlert.startTime,
            updatedTime = vropsAlert.updateTime,
            closedTime = vropsAlert.cancelTime,
            severity = vropsAlert.alertLevel.toSeverity(),
            callerId = alertingConfig.callerId,
            shortDescription = getDescription(vropsAlert),
            description = getDescription(vropsAlert),
            associatedCi = null,
            associatedAlertingConfig = alertingConfig,
            json = null
        )
    }
}
