package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.helper.toUUID
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.pendant.JsonObject
import java.time.Instant
import java.util.UUID

/**
 * Data class to represent ServiceNow incidents
 */
data class ServiceNowIncident(
    override val systemId: String?,
    // Comes from the stored active flag rather than from state, so the two can disagree.
    override val isActive: Boolean,
    val state: Int,
    override val openedTime: Instant?,
    override val updatedTime: Instant?,
    override val closedTime: Instant?,
    val impact: String?,
    val severity: String?,
    override val callerId: String,
    val shortDescription: String,
    val description: String?,
    val comment: String?,
    override var associatedCi: String?,
    override var associatedAlertingConfig: AlertingConfig?,
    override val json: JsonObject?
) : ServiceNowAlertingRecord() {

    // The vROps alert UUID is the last " - " separated part of the short description
    override val vROpsUUID: UUID?
        get() = shortDescription.substringAfterLast(" - ").toUUID()

    /**
     * Fixed for this type, so every incident reports the INCIDENT destination.
     */
    override val destination: ServiceNowAlertingDestination
        get() = ServiceNowAlertingDestination.INCIDENT

    /**
     * Reopening reuses the "New" state (1) rather than a separate reopened state. Closing uses
     * "Closed" (7).
     */
    companion object {
        /**
         * Columns requested for each incident. "assigned_to.name" dot-walks through the reference
         * to return the assigned user's name.
         */
        val fields: ReturnedFields = ReturnedFields().apply {
            add("sys_id")
            add("active")
            add("state")
            add("sys_created_on")
            add("sys_updated_on")
            add("closed_at")
            add("impact")
            add("severity")
            add("urgency")
            add("priority")
            add("caller_id")
            add("short_description")
            add("description")
            add("assigned_to.name")
            add("cmdb_ci")
        }

        /**
         * The default state of an incident when created
         */
        val DEFAULT_OPEN_STATE: Option = Option("New", 1)

        /**
         * The default state of an incident when reopened
         */
        val DEFAULT_REOPEN_STATE: Option = Option("New", 1)

        /**
         * The default state of an incident when closed
         */
        val DEFAULT_CLOSE_STATE: Option = Option("Closed", 7)
    }
}
