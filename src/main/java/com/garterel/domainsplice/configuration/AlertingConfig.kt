/*
 * Holds the settings for turning vROps alerts into ServiceNow records, with defaults for the state
 * labels and the columns to retrieve that depend on the chosen destination. Call initialize and
 * validate first: they prepare and check the shared filters object and confirm each column to
 * retrieve can be resolved against the destination table or its parent. applyTo then uses those
 * filters to split a batch of alerts into those that pass and those that do not.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.configuration.alertfilters.AlertFilters
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.ElementMetadata
import com.garterel.domainsplice.model.servicenow.ServiceNowAlert
import com.garterel.domainsplice.model.servicenow.ServiceNowEvent
import com.garterel.domainsplice.model.servicenow.ServiceNowIncident
import com.garterel.domainsplice.model.servicenow.TableMetadata
import com.garterel.domainsplice.model.vrops.VROpsAlert

/**
 * Class that represents a sub-set of configurable settings for setting alerts
 * in the ServiceNow instance.
 *
 * NOTE: Any references to 'alert' in this file are in reference to vROps alerts
 */
data class AlertingConfig(

        val callerId: String,

        /**
         * Defaults to Incident Type
         */
        val serviceNowDestination: ServiceNowAlertingDestination = ServiceNowAlertingDestination.INCIDENT,

        /**
         * Defaults to the destination's default open state
         */
        val serviceNowOpenState: String = when (serviceNowDestination) {
            /**
             * Default values are evaluated in parameter order, so they can read
             * serviceNowDestination. If a caller passes ALERT and no open state, this picks
             * ServiceNowAlert.DEFAULT_OPEN_STATE.label. The when has no else branch, so each
             * destination value needs its own branch here.
             */
            ServiceNowAlertingDestination.INCIDENT -> ServiceNowIncident.DEFAULT_OPEN_STATE.label
            ServiceNowAlertingDestination.ALERT -> ServiceNowAlert.DEFAULT_OPEN_STATE.label
            ServiceNowAlertingDestination.EVENT -> ServiceNowEvent.DEFAULT_OPEN_STATE.label
        },

        /**
         * Defaults to the destination's default reopen state
         */
        val serviceNowReopenState: String = when (serviceNowDestination) {
            // Follows the same destination-driven default as the open state, so passing only a
            // destination keeps all three state labels consistent with it.
            ServiceNowAlertingDestination.INCIDENT -> ServiceNowIncident.DEFAULT_REOPEN_STATE.label
            ServiceNowAlertingDestination.ALERT -> ServiceNowAlert.DEFAULT_REOPEN_STATE.label
            ServiceNowAlertingDestination.EVENT -> ServiceNowEvent.DEFAULT_REOPEN_STATE.label
        },

        /**
         * Defaults to the destination's default close state
         */
        val serviceNowCloseState: String = when (serviceNowDestination) {
            ServiceNowAlertingDestination.INCIDENT -> ServiceNowIncident.DEFAULT_CLOSE_STATE.label
            ServiceNowAlertingDestination.ALERT -> ServiceNowAlert.DEFAULT_CLOSE_STATE.label
            ServiceNowAlertingDestination.EVENT -> ServiceNowEvent.DEFAULT_CLOSE_STATE.label
        },

        val category: String? = null,

        val subcategory: String? = null,

        val businessService: String? = null,

        val contactType: String? = null,

        val state: String? = null,

        val resolutionCode: String? = null,

        val resolutionNotes: String? = null,

        val onHoldReason: String? = null,

        val impact: String? = null,

        val urgency: String? = null,

        val filters: AlertFilters = AlertFilters(),

        /**
         * Whether updates should be retrieved from ServiceNow
         */
        val retrieveUpdates: Boolean = true,

        /**
         * ServiceNow columns to retrieve; dotted names refer to columns of referenced records
         */
        val serviceNowElementsToRetrieve: List<String> = when (serviceNowDestination) {
            // Dotted entries such as "assigned_to.name" name a column on the record that
            // assigned_to references; validate checks each entry against table metadata.
            ServiceNowAlertingDestination.INCIDENT -> listOf("state", "assigned_to.name", "priority", "urgency")
            ServiceNowAlertingDestination.ALERT -> listOf("state", "assigned_to.name", "sn_priority")
            ServiceNowAlertingDestination.EVENT -> listOf("state", "resolution_state")
        },

        val vropsSuspendMinutes: Int = 30) {

    internal companion object {
        /**
         * Held in the companion object, so every instance shares one list; the ".*" entries sit
         * beside their bare table names.
         */
        val tablesUsedForValidation = listOf(
                "sys_choice",
                "sys_user",
                "sys_choice.*",
                "sys_dictionary",
                "sys_dictionary.*",
                "sys_glide_object"
        )
    }

    // Only the filters object is touched here; the data class's own fields are unchanged.
    internal suspend fun initialize(vROpsClient: VROpsClient) {
        this.filters.initialize(vROpsClient)
    }

    /*
     * Each column to retrieve must exist on the destination table or, failing that, on the parent table
     */
    internal suspend fun validate(
            vROpsClient: VROpsClient,
            alertDestinationMetadata: TableMetadata,
            parentTableMetadata: TableMetadata?,
            columnResolver: suspend (TableMetadata, String) -> ElementMetadata?
    ) {
        // Filters are checked before any columns, so a filter error is raised before any column
        // error.
        this.filters.validate(vROpsClient)

        this.serviceNowElementsToRetrieve.forEach {
            // Only the part before the first dot is looked up directly: "assigned_to.name" becomes
            // "assigned_to", and a name with no dot stays whole.
            val baseColumnToRetrieve = it.split(".").first()

            if (alertDestinationMetadata.getElementMetadata(baseColumnToRetrieve) != null) {
                // The resolver's result is discarded on this branch, so a null result here does
                // not throw; only exceptions from the resolver stop validation.
                columnResolver(alertDestinationMetadata, it)
            } else {
                // Throws when there is no parent table or when the resolver returns null for the
                // parent.
                if (!(parentTableMetadata?.let { parentMetadata -> columnResolver(parentMetadata, it) } != null))
                    // The exception names the destination table even when the lookup also failed
                    // on the parent.
                    throw ColumnDoesNotExistException(alertDestinationMetadata.name, it)
            }
        }
    }

    fun applyTo(alerts: List<VROpsAlert>): AlertFilterResult {

        // partition keeps input order and puts each alert in exactly one list. An empty input
        // gives two empty lists.
        val (alertsThatPassedFilter, alertsThatDidNotPass) = alerts.partition { filters.appliesTo(it) }

        // The pair's first list holds the alerts that passed and the second the alerts that did
        // not.
        return AlertFilterResult(alertsThatPassedFilter to alertsThatDidNotPass)
    }
}
