/*
 * Updates one record through updateCi and returns whatever addToStats reports for it.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord

internal suspend fun ServiceNowTableApiAlertingClient.updateAlertingRecord(alertingRecord: ServiceNowAlertingRecord, resultMetadata: RestResultStatisticHolder<ServiceNowAlertingRecord>): Boolean {
    val response = try {
        updateCi(alertingRecord)
    } catch (ex: Exception) {
        //accepts all exceptions and prevents them from propagating any further.
        logger.error("Failed to update alerting record '${alertingRecord.systemId}': ${ex.message}")
        // Any exception is logged with the record's system id and becomes a false response, so the
        // failure still reaches addToStats.
        false
    }
    return resultMetadata.addToStats(alertingRecord, response)
}
