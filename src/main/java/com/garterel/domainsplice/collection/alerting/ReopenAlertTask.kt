package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.vrops.VROpsAlert
import kotlinx.coroutines.CoroutineScope

/**
 * Tries to reopen an alert within Aria Operations
 *
 * @param item The alert to reopen
 * @param reopenStatistics The statistics holder for alerts that have been reopened
 * @param client The Aria Operations client to use to reopen the alert
 */
class ReopenAlertTask(private val item: Any, private val reopenStatistics: RestResultStatisticHolder<VROpsAlert>, private val client: VROpsAlertClient) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // item is typed Any, so a value that is not a VROpsAlert throws here, outside the try, and
        // reaches the caller.
        val castedAlert = item as VROpsAlert
        // Any exception while reopening is logged and counted as a failed reopen, so the
        // statistics still record this alert.
        val reopenSuccess = try {
            client.reopenAlert(castedAlert)
        } catch (ex: Exception) {
            client.logger.error("Failed to reopen Aria Operations Alert '${castedAlert.id}': ${ex.message}")
            client.logger.debug(ex.message, ex)
            false
        }
        return reopenStatistics.addToStats(castedAlert, reopenSuccess)
    }
}
