package com.garterel.domainsplice.model.vrops

import java.time.Instant

/**
 * Only name, id, definition, alertLevel, impact and the two collector lists are required; all
 * other fields may be null.
 */
data class VROpsAlert(
        val name: String, val id: String,
        val definition: String,
        val alertLevel: Criticality, val type: VROpsAlertType?, val status: AlertStatus?, val controlState: AlertControlState?, val impact: AlertImpact,
        val startTime: Instant?, val cancelTime: Instant?, val updateTime: Instant?,
        val resourceReference: String?, val resourceName: String?, val resourceKind: String?, val adapterKind: String?,
        val collectors: List<String>, val collectorGroups: List<String>,
        val health: Float?, val risk: Float?, val efficiency: Float?) {

    /**
     * The host goes in without a scheme, and resourceReference and id are placed after the '#'.
     */
    fun alertDetailUrl(host: String): String = "https://$host/ui/index.action#/object/all/$resourceReference/alertsAndSymptoms/alerts/$id"
}
