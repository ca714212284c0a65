/*
 * Holds one alert record read from ServiceNow as a ServiceNowAlertingRecord that always reports
 * the ALERT destination. Its vROps UUID is computed on each access from the short description, and
 * the companion object supplies the column list to request and the default state options.
 */
package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.helper.toUUID
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.pendant.JsonObject
import java.time.Instant
import java.util.UUID

/**
 * A class representing a ServiceNow Alert
 */
data class ServiceNowAlert(
    override val systemId: String?,
    override val isActive: Boolean,
    val state: String,
    override val openedTime: Instant?,
    override val updatedTime: Instant?,
    override val closedTime: Instant?,
    val severity: String?,
    override val callerId: String,
    val shortDescription: String,
    val description: String,
    override var associatedCi: String?,
    override var associatedAlertingConfig: AlertingConfig?,
    override val json: JsonObject?
) : ServiceNowAlertingRecord() {

    override val vROpsUUID: UUID?
        get() {
            // Takes the text after the last " - ", so "Disk full - abc" gives "abc" before
            // conversion; with no separator the whole description is converted.
            return shortDescription.substringAfterLast(" - ").toUUID()
        }

    override val destination: ServiceNowAlertingDestination
        get() = ServiceNowAlertingDestination.ALERT

    companion object {
        /**
         * Some requested columns, such as impact, urgency and assigned_to.name, have no matching
         * constructor property here.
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
            add("sn_priority")
            add("caller_id")
            add("short_description")
            add("description")
            add("assigned_to.name")
            add("cmdb_ci")
        }
        /**
         * Open, Reopen and Closed map to ids 1, 2 and 4.
         */
        val DEFAULT_OPEN_STATE = Option("Open", 1)
        val DEFAULT_REOPEN_STATE = Option("Reopen", 2)
        val DEFAULT_CLOSE_STATE = Option("Closed", 4)
    }
}
