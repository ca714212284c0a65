package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord

/**
 * Closes an alerting record and records the result in the closedStatistics
 *
 * @param item ServiceNowAlertingRecord to close
 * @param closedStatistics RestResultStatisticHolder to record results
 * @return true on success, false otherwise
 */
internal suspend fun ServiceNowTableApiAlertingClient.closeAndRecord(
    item: Any?, closedStatistics: RestResultStatisticHolder<ServiceNowAlertingRecord>
): Boolean {
    // This cast runs outside the try, so a null or non-record item throws instead of counting as a
    // failed close.
    val alertingRecord = item as ServiceNowAlertingRecord
    // Any exception from close counts as false, so every attempt still reaches the statistics.
    val closed = try {
        close(alertingRecord)
    } catch (e: Exception) {
        logger.error("Failed to close alerting record '${alertingRecord.systemId}': ${e.message}")
        false
    }
    return closedStatistics.addToStats(alertingRecord, closed)
}
