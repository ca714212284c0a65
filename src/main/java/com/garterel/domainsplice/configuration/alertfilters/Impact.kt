/*
 * A trigger filter that passes an alert when its impact is among the configured impacts. An empty
 * set passes all alerts.
 */
package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.AlertImpact
import com.garterel.domainsplice.model.vrops.VROpsAlert

data class Impact(val impacts:Set<AlertImpact>): TriggerFilterType() {
    override fun appliesTo(alert: VROpsAlert): Boolean {
        return impacts.isEmpty() || impacts.contains(alert.impact)
    }

    /**
     * Never throws, so any configured impact set passes validation.
     */
    override suspend fun validate(vrOpsClient: VROpsClient) {
        //No-op. Impacts are not validated against the server.
    }
}
