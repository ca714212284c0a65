/*
 * Holds alerts split into a selected list and an unselected list.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.model.vrops.VROpsAlert

data class AlertFilterResult(
        val selectedAlerts: List<VROpsAlert>,
        val unselectedAlerts: List<VROpsAlert>
) {
    /**
     * Takes a Kotlin partition result directly: its first list becomes selectedAlerts and its
     * second becomes unselectedAlerts.
     */
    constructor(partitionResult: Pair<List<VROpsAlert>, List<VROpsAlert>>): this(partitionResult.first, partitionResult.second)
}
