/*
 * Models one event record as a ServiceNowAlertingRecord, with a mutable associated CI and alerting
 * config. Derived getters take the UUID from the description, fix the destination to EVENT and
 * judge activity against the closing state. The companion collects the field names into a
 * ReturnedFields and defines default state options.
 */
package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.helper.toUUID
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.pendant.JsonObject
import java.time.Instant
import java.util.UUID

data class ServiceNowEvent(
        override val systemId : String?,
        val resolutionState : String,
        val description : String,
        override val callerId: String,
        override val openedTime : Instant?,
        override val updatedTime: Instant?,
        override val closedTime: Instant?,
        val severity: String?,
        override var associatedCi: String?,
        override var associatedAlertingConfig : AlertingConfig?,
        override val json: JsonObject?
):ServiceNowAlertingRecord()
{
    override val vROpsUUID : UUID?
        get(){
            // the UUID is the part of the description after the last " - "
            val partitionValue = description.substringAfterLast(" - ")

            return partitionValue.toUUID()
        }

    override val destination: ServiceNowAlertingDestination
        get() {
            return ServiceNowAlertingDestination.EVENT
        }

    override val isActive: Boolean get() {
        // Compares labels, not numbers: any state other than "Closing", "New" included, counts as
        // active.
        return resolutionState != DEFAULT_CLOSE_STATE.label
    }

    companion object {
        val fields = ReturnedFields().apply {
            add("sys_id")
            add("resolution_state")
            add("severity")
            add("description")
            add("time_of_event")
            add("sys_updated_on")
            add("caller_id")
            add("cmdb_ci")
        }

        val DEFAULT_OPEN_STATE = Option("New", 1)
        /**
         * Reopening uses the same label and number as opening.
         */
        val DEFAULT_REOPEN_STATE = Option("New", 1)
        val DEFAULT_CLOSE_STATE = Option("Closing", 2)
    }
}
