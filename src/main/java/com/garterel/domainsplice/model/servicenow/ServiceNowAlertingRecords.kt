/*
 * Holds alerting records in three typed lists and iterates them as one sequence: incidents first,
 * then alerts, then events.
 */
package com.garterel.domainsplice.model.servicenow

data class ServiceNowAlertingRecords(
    val incidents: List<ServiceNowIncident>,
    val alerts: List<ServiceNowAlert>,
    val events: List<ServiceNowEvent>
) : Iterable<ServiceNowAlertingRecord> by (incidents + alerts + events) {
    /**
     * Splits a mixed collection by runtime type, and records of any other subtype are dropped.
     */
    constructor(alertingRecords: Collection<ServiceNowAlertingRecord> = emptyList()) : this(
        alertingRecords.filterIsInstance<ServiceNowIncident>(),
        alertingRecords.filterIsInstance<ServiceNowAlert>(),
        alertingRecords.filterIsInstance<ServiceNowEvent>()
    )

    /**
     * Builds a new batch and leaves both operands unchanged.
     */
    operator fun plus(other: ServiceNowAlertingRecords): ServiceNowAlertingRecords {
        return ServiceNowAlertingRecords(
            incidents + other.incidents,
            alerts + other.alerts,
            events + other.events
        )
    }

    val size: Int
        get() {
            return incidents.size + alerts.size + events.size
        }
}
