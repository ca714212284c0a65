/*
 * Pushes ServiceNow metadata onto one Aria Operations alert through the client and records the
 * outcome in the shared statistics holder; any Exception is logged and counted as a failure
 * instead of being thrown.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.vrops.VROpsAlert

suspend fun updateMetadataForAlert(
    client: VROpsAlertClient,
    pair: Pair<VROpsAlert, ServiceNowAlertingRecord>,
    metadataStatistics: RestResultStatisticHolder<VROpsAlert>,
    configuration: AlertingConfig
): Boolean {
    val (alert, alertingRecord) = pair

    val success = try {
        client.addServiceNowMetadata(
            configuration = configuration,
            alert = alert,
            alertingRecord = alertingRecord
        )
    } catch (t: Exception) {
        client.logger.error("Failed to update metadata for Aria Operations Alert '${alert.id}': ${t.message}")
        client.logger.debug(t.message, t)
        false
    }

    // The Boolean returned is whatever addToStats gives back for this alert and outcome.
    return metadataStatistics.addToStats(alert, success)
}
