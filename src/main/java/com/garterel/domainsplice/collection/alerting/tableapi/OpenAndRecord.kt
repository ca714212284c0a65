/*
 * Opens one alerting record through the table-API client, then files it in the client's cache as
 * sent or failed. A false result and a thrown exception both log an error and count as failed, so
 * the caller sees only a Boolean.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord

internal suspend fun openAndRecord(client: ServiceNowTableApiAlertingClient,
                                       record: ServiceNowAlertingRecord,
                                       holder: RestResultStatisticHolder<ServiceNowAlertingRecord>): Boolean {

    val didSucceed = try {
        val didSucceed = client.open(record)

        if (didSucceed) {
            client.cache.addSentAlert(record)
        } else {
            client.logger.error("Failed to open alerting record '${record.systemId}'")
            client.cache.addFailedAlert(record)
        }

        didSucceed
    } catch (e: Exception) {

        client.logger.error("Failed to open alerting record '${record.systemId}': ${e.message}")
        client.cache.addFailedAlert(record)

        false
    }

    // The value returned is whatever addToStats gives back for this record, not didSucceed itself.
    return holder.addToStats(record, didSucceed)
}
