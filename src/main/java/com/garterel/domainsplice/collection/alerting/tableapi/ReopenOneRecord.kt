/*
 * Tries to reopen one alerting record and turns any exception into a logged failure. It then
 * passes the outcome to the holder's statistics and returns whatever addToStats returns.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord

internal suspend fun ServiceNowTableApiAlertingClient.reopenOneRecord(
  record: ServiceNowAlertingRecord,
  holder: RestResultStatisticHolder<ServiceNowAlertingRecord>
): Boolean {
  val reopened = try {
    reopen(record)
  } catch (e: Exception) {
    logger.error("Failed to reopen alerting record '${record.systemId}': ${e.message}")
    false
  }

  return holder.addToStats(record, reopened)
}
