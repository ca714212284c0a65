/*
 * Describes a ServiceNow alerting record as a sealed type: the destination, caller, JSON and
 * timestamps are read-only, while the associated CI and alerting config stay mutable so they can
 * be filled in later.
 */
package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.pendant.JsonObject
import java.time.Instant
import java.util.UUID

sealed class ServiceNowAlertingRecord {
    abstract val destination: ServiceNowAlertingDestination
    abstract val vROpsUUID: UUID?
    abstract val isActive: Boolean
    abstract val callerId: String
    abstract val systemId: String?
    abstract val json: JsonObject?
    abstract var associatedCi: String?
    abstract var associatedAlertingConfig: AlertingConfig?
    abstract val openedTime: Instant?
    abstract val updatedTime: Instant?
    abstract val closedTime: Instant?

    fun withCi(relatedCi: String): ServiceNowAlertingRecord {
        // Mutates this record in place instead of copying it, so every holder of the reference
        // sees the new CI.
        associatedCi = relatedCi
        return this
    }
}
