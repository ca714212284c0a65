/*
 * Maps ServiceNow incident records to and from JSON and builds them from vROps alerts. toOpenJson
 * builds the create body, and an incident that is already inactive is created closed, with the
 * same close code and notes that toCloseJson sends. fromJson reads a table API record and throws
 * on bad input instead of returning null. fromVROpsAlert turns the alert's status into a numeric
 * state through the client's states map, falls back to the incident defaults, and writes a
 * multi-line comment with the alert's details.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.collection.alerting.IServiceNowAlertingClient
import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.helper.getInstantFromString
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.helper.safelyDigForString
import com.garterel.domainsplice.model.servicenow.ServiceNowIncident
import com.garterel.domainsplice.model.vrops.AlertStatus
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonObject
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Implementation of [IServiceNowAlertingFactory] for [Incidents][ServiceNowIncident].
 * Provides conversion to [JsonObjects][JsonObject] used in requests against the [IServiceNowAlertingClient].
 */
object ServiceNowIncidentFactory : IServiceNowAlertingFactory<ServiceNowIncident> {
    /**
     * For state and impact, the configured value is passed to coalesce first and the record's own
     * value second. For severity and comments, only the record is used.
     */
    override fun toOpenJson(alertingRecord: ServiceNowIncident, alertingConfig: AlertingConfig): ObjectNode =
        jsonObject(
            "short_description" to alertingRecord.shortDescription,
            "comments" to coalesce(alertingRecord.comment),
            "caller_id" to alertingConfig.callerId,
            "category" to coalesce(alertingConfig.category),
            "subcategory" to coalesce(alertingConfig.subcategory),
            "business_service" to coalesce(alertingConfig.businessService),
            "contact_type" to coalesce(alertingConfig.contactType),
            "state" to coalesce(alertingConfig.state, alertingRecord.state),
            "hold_reason" to coalesce(alertingConfig.onHoldReason),
            "impact" to coalesce(alertingConfig.impact, alertingRecord.impact),
            "urgency" to coalesce(alertingConfig.urgency),
            "cmdb_ci" to alertingRecord.associatedCi.toString(),
            "severity" to coalesce(alertingRecord.severity),
            "source" to "VMwareTVS"
        ).also { node ->
            // An inactive record is created already closed
            if (!alertingRecord.isActive) {
                // These two values must match the close_code and close_notes in toCloseJson, so an
                // incident created closed looks the same as one closed later.
                node.put("close_code", "Closed/Resolved by Caller")
                node.put("close_notes", "Closed/Resolved by ${alertingRecord.callerId} via VMwareTVS")
            }
        }

    /**
     * As with events, an update changes only the configuration item.
     */
    override fun toUpdateJson(alertingRecord: ServiceNowIncident, alertingConfig: AlertingConfig): ObjectNode =
        jsonObject(
            "cmdb_ci" to alertingRecord.associatedCi.toString()
        )

    /**
     * The record's numeric state is sent. For incidents built from a CANCELED alert, this is the
     * resolved close state id.
     */
    override fun toCloseJson(alertingRecord: ServiceNowIncident, alertingConfig: AlertingConfig): ObjectNode =
        jsonObject(
            "state" to alertingRecord.state,
            "close_code" to "Closed/Resolved by Caller",
            "close_notes" to "Closed/Resolved by ${alertingRecord.callerId} via VMwareTVS"
        )

    /**
     * This method has no catch. A missing required field, or a state such as "abc" that toInt
     * cannot parse, throws to the caller. isActive is true only for the exact string "true", so a
     * missing field counts as inactive. Impact and severity are read from display_value, while the
     * other fields are read from value.
     */
    override fun fromJson(
        alertingConfig: AlertingConfig,
        jsonObject: JsonObject,
        callerIdFunction: (JsonObject) -> String
    ): ServiceNowIncident =
        ServiceNowIncident(
            systemId = jsonObject.dig("sys_id", "value").asString(),
            isActive = jsonObject.safelyDigForString(listOf("active", "value")) == "true",
            state = jsonObject.dig("state", "value").asString().toInt(),
            openedTime = getInstantFromString(jsonObject, "sys_created_on"),
            updatedTime = getInstantFromString(jsonObject, "sys_updated_on"),
            closedTime = getInstantFromString(jsonObject, "closed_at"),
            impact = jsonObject.safelyDigForString(listOf("impact", "display_value")),
            severity = jsonObject.safelyDigForString(listOf("severity", "display_value")),
            callerId = callerIdFunction.invoke(jsonObject),
            shortDescription = jsonObject.dig("short_description", "value").asString(),
            description = jsonObject.safelyDigForString(listOf("description", "value")),
            comment = jsonObject.safelyDigForString(listOf("comments", "value")),
            associatedCi = jsonObject.safelyDigForString(listOf("cmdb_ci", "value")),
            associatedAlertingConfig = null,
            json = jsonObject
        )

    override fun fromVROpsAlert(
        vropsHost: String,
        serviceNowAlertingClient: IServiceNowAlertingClient,
        alertingConfig: AlertingConfig,
        vropsAlert: VROpsAlert
    ): ServiceNowIncident {
        // A null status is not CANCELED, so it counts as active.
        val isActive = vropsAlert.status != AlertStatus.CANCELED
        // The configured state name is looked up in the client's states map. If the entry is
        // missing or is not an Int, the matching default id is used. For example, if "New" maps to
        // 1, the state is 1.
        val state = if (vropsAlert.status != AlertStatus.CANCELED) {
            (serviceNowAlertingClient.states[alertingConfig.serviceNowOpenState] as? Int)
                ?: ServiceNowIncident.DEFAULT_OPEN_STATE.id
        } else {
            (serviceNowAlertingClient.states[alertingConfig.serviceNowCloseState] as? Int)
                ?: ServiceNowIncident.DEFAULT_CLOSE_STATE.id
        }

        val createTime = vropsAlert.startTime
        val updateTime = vropsAlert.updateTime
        val closedAt = vropsAlert.cancelTime
        val vropsImpact = vropsAlert.impact.name
        val vropsSeverity = vropsAlert.alertLevel.toSeverity()
        val callerId = alertingConfig.callerId
        val shortDescription = getDescription(vropsAlert)
        // The description holds the vROps alert id, and the readable text goes in
        // shortDescription.
        val description = vropsAlert.id
        // The parts are joined with " \n". Type and status are read through safe calls, so a
        // missing value appears as the text "null".
        val comment = StringBuilder()
        comment.append("New alert was generated on $vropsHost at ${vropsAlert.startTime}")
        comment.append(": \nAlert Name: ${vropsAlert.name}")
        comment.append(" \nResource Id: ${vropsAlert.resourceReference}")
        comment.append(" \nResource Name: ${vropsAlert.resourceName}")
        comment.append(" \nAdapter Kind: ${vropsAlert.adapterKind}")
        comment.append(" \nResource Kind: ${vropsAlert.resourceKind}")
        comment.append(" \nCriticality: ${vropsAlert.alertLevel}")
        comment.append(" \nImpact: ${vropsAlert.impact}")
        comment.append(" \nHealth: ${vropsAlert.health}")
        comment.append(" \nRisk: ${vropsAlert.risk}")
        comment.append(" \nEfficiency: ${vropsAlert.efficiency}")
        comment.append(" \nType: ${vropsAlert.type?.alertType}")
        comment.append(" \nSubType: ${vropsAlert.type?.alertSubType}")
        comment.append(" \nStatus: ${vropsAlert.status?.name}")
        comment.append(" \nAlarms info: ")
        // The link is built by alertDetailUrl from the same host named in the first line.
        comment.append(" \n See more: ${vropsAlert.alertDetailUrl(vropsHost)}")

        // The system id and configuration item stay null because the incident has not been read
        // back from ServiceNow.
        return ServiceNowIncident(
            systemId = null,
            isActive = isActive,
            state = state,
            openedTime = createTime,
            updatedTime = updateTime,
            closedTime = closedAt,
            impact = vropsImpact,
            severity = vropsSeverity,
            callerId = callerId,
            shortDescription = shortDescription,
            description = description,
            comment = comment.toString(),
            associatedCi = null,
            associatedAlertingConfig = alertingConfig,
            json = null
        )
    }
}
