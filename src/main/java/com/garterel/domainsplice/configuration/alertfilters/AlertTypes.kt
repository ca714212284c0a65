/*
 * A trigger filter that passes an alert when its type is in the configured set. An empty set
 * passes every alert.
 */
package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.domainsplice.model.vrops.VROpsAlertType

data class AlertTypes(val alertTypes:Set<VROpsAlertType>): TriggerFilterType() {
    override fun appliesTo(alert: VROpsAlert): Boolean {
        // The empty check comes first, so an unconfigured filter never rejects an alert.
        return alertTypes.isEmpty() || alertTypes.contains(alert.type)
    }

    /**
     * Never throws, so any set of alert types passes validation.
     */
    override suspend fun validate(vrOpsClient: VROpsClient) {
        //NO OP. Alert types are not validated against the server.
    }
}
