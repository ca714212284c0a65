/*
 * Declares coroutine operations on vROps alerts: a UUID lookup that may return null, a suspend for
 * a given number of minutes, a reopen, and a metadata update driven by an alerting config.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.vrops.VROpsAlert
import java.util.UUID

/**
 * Operations on vROps alerts. Batch calls take a scope name and return per-alert result statistics.
 */
interface IVROpsAlertingClient {
    suspend fun getAlert(id: UUID): VROpsAlert?

    suspend fun suspend(scopeName: String, vROpsAlerts: List<VROpsAlert>, suspendMinutes: Int): RestResultStatisticHolder<VROpsAlert>

    suspend fun reopen(scopeName: String, vROpsAlerts: List<VROpsAlert>): RestResultStatisticHolder<VROpsAlert>

    /**
     * Each pair ties one vROps alert to one ServiceNow alerting record, so the pairing itself
     * fixes which record goes with which alert.
     */
    suspend fun updateMetadata(scopeName: String, configuration: AlertingConfig, alertPairs: List<Pair<VROpsAlert, ServiceNowAlertingRecord>>): RestResultStatisticHolder<VROpsAlert>
}
