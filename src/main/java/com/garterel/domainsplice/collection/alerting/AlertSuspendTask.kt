/*
 * Casts the untyped item to a VROpsAlert, asks the client to suspend it for the given minutes, and
 * records the outcome in the shared statistics holder.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.model.vrops.VROpsAlert

class AlertSuspendTask constructor(
    private val item: Any,
    private val holder: RestResultStatisticHolder<VROpsAlert>,
    private val client: VROpsAlertClient,
    private val minutes: Int
) {
    suspend operator fun invoke() : Boolean {
        val alert = item as VROpsAlert
        val suspended = try {
                client.suspendAlert(alert, minutes)
            }
            catch(err : Exception) {
                client.logger.error("Failed to suspend Aria Operations Alert '${alert.id}': ${err.message}")
                client.logger.debug(err.message, err)
                // Any exception from the client is logged, then counted as a failed suspension
                // rather than rethrown.
                false
            }
        return holder.addToStats(alert, suspended)
    }
}
