/*
 * Combines optional scope and trigger filters with criticality, control state, status and
 * collector checks, and passes an alert only when every check passes. initialize prepares the
 * scope filter, validate checks scope and trigger against vROps, and appliesTo evaluates one alert
 * without any client call.
 */
package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.configuration.cloudSafeValidationCall
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.AlertControlState
import com.garterel.domainsplice.model.vrops.AlertStatus
import com.garterel.domainsplice.model.vrops.Criticality
import com.garterel.domainsplice.model.vrops.VROpsAlert

/**
 * Contains a set of filters that can be applied to vROps alerts. Filters are combined with the AND operator.
 *
 * If [criticality], [alertStates], [alertStatus] are empty lists all values will pass validation.
 */
data class AlertFilters(
        val scope: ScopeFilterType? = null,
        val trigger: TriggerFilterType? = null,
        val criticality: List<Criticality> = emptyList(),
        val alertStates: List<AlertControlState> = emptyList(),
        val alertStatus: List<AlertStatus> = emptyList(),
        val collectorOrCollectorGroup: String? = null
) {
    internal suspend fun initialize(vROpsClient: VROpsClient) {
        scope?.initialize(vROpsClient)
    }

    internal suspend fun validate(vROpsClient: VROpsClient) {
        // Scope is validated before trigger, so a forbidden response from scope validation skips
        // trigger validation too, and the whole validation then ends without error.
        cloudSafeValidationCall {
            scope?.validate(vROpsClient)
            trigger?.validate(vROpsClient)
        }
    }

    fun appliesTo(alert: VROpsAlert): Boolean {
        val scope = scope?.appliesTo(alert) ?: true
        val trigger = trigger?.appliesTo(alert) ?: true
        val criticality = criticality.isEmpty() || criticality.contains(alert.alertLevel)
        val alertStates = alertStates.isEmpty() || alertStates.contains(alert.controlState)
        val alertStatus = alertStatus.isEmpty() || alertStatus.contains(alert.status)
        // A null or blank value passes every alert; otherwise the value must equal one of the
        // alert's collectors or collector groups.
        val collector = collectorOrCollectorGroup?.let { 
            it.isBlank() || alert.collectors.contains(it) || alert.collectorGroups.contains(it)
        } ?: true

        return scope && trigger && criticality && alertStates && alertStatus && collector
    }
}
