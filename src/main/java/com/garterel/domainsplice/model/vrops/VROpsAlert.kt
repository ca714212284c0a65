/*
 * Turns an Aria Operations alerts JSON response into VROpsAlert values. getVROpsAlerts reads the
 * "alerts" array and passes each element to the JsonObject form of getVROpsAlert, dropping any
 * that come back null. The ObjectNode overload only wraps its node as a document root first. Each
 * alert takes its own fields from the JSON, then fills in resource details from the ResourceCache,
 * all looked up by the alert's resourceId. A JsonException while reading the array gives an empty
 * list, while one inside a single alert gives null for just that alert.
 */
package com.garterel.domainsplice.model.vrops

import java.time.Instant
import com.garterel.domainsplice.collection.alerting.ResourceCache
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.getInstant
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

data class VROpsAlert(
        val name: String, val id: String,
        val definition: String,
        val alertLevel: Criticality, val type: VROpsAlertType?, val status: AlertStatus?, val controlState: AlertControlState?, val impact: AlertImpact,
        val startTime: Instant?, val cancelTime: Instant?, val updateTime: Instant?,
        val resourceReference: String?, val resourceName: String?, val resourceKind: String?, val adapterKind: String?,
        val collectors: List<String>, val collectorGroups: List<String>,
        val health: Float?, val risk: Float?, val efficiency: Float?) {

    /**
     * Joins the resource reference and alert id into a link to the alert's page in the UI of the
     * given host; host is inserted as is, after a fixed https scheme.
     */
    fun alertDetailUrl(host: String): String = "https://$host/ui/index.action#/object/all/$resourceReference/alertsAndSymptoms/alerts/$id"
}

suspend fun ObjectNode.getVROpsAlerts(resourceCache: ResourceCache, logger: SimpleLogger? = null): List<VROpsAlert> {
    return try {
        val document = asDocumentRoot()
        val alerts = document.dig("alerts").asJsonArray()
        alerts.mapNotNull { it.asJsonObject().getVROpsAlert(resourceCache, logger) }
    } catch (e: JsonException) {
        // The error is logged and swallowed, so callers cannot tell a failed parse from a response
        // with no alerts.
        logger?.warnAndDebug("Could not parse Aria Operations alerts: ${e.message}", e)
        listOf()
    }
}

suspend fun ObjectNode.getVROpsAlert(resourceCache: ResourceCache, logger: SimpleLogger? = null): VROpsAlert? {
    return asDocumentRoot().getVROpsAlert(resourceCache, logger)
}

suspend fun JsonObject.getVROpsAlert(resourceCache: ResourceCache, logger: SimpleLogger? = null): VROpsAlert? {
    return try {
        // Read first because it is the key for every ResourceCache lookup below; if reading it
        // throws JsonException, the whole alert becomes null.
        val resourceReference = dig("resourceId").asString()

        // Unknown level or impact names fall back to INFORMATION and HEALTH because those fields
        // are non-nullable, while status and controlState fall back to null; valueOf needs the
        // exact constant name.
        VROpsAlert(
                // Unrecognised type or subtype leaves the alert without a type
                type = try {
                    val alertType = Type.fromValue(dig("type").asString())
                    val alertSubtype = SubType.fromValue(dig("subType").asString())
                    // requireNotNull throws IllegalArgumentException when fromValue gave null, so
                    // the catch below handles unknown values the same way as a failed lookup.
                    VROpsAlertType(requireNotNull(alertType), requireNotNull(alertSubtype))
                } catch (e: IllegalArgumentException) {
                    null
                },
                name = dig("alertDefinitionName").asString(),
                id = dig("alertId").asString(),
                definition = dig("alertDefinitionId").asString(),
                alertLevel = try { Criticality.valueOf(dig("alertLevel").asString()) } catch (e: IllegalArgumentException) { Criticality.INFORMATION },
                status = try { AlertStatus.valueOf(dig("status").asString()) } catch (e: IllegalArgumentException) { null },
                controlState = try { AlertControlState.valueOf(dig("controlState").asString()) } catch (e: IllegalArgumentException) { null },
                impact = try { AlertImpact.valueOf(dig("alertImpact").asString()) } catch (e: IllegalArgumentException) { AlertImpact.HEALTH },
                startTime = getInstant("startTimeUTC"),
                cancelTime = getInstant("cancelTimeUTC"),
                updateTime = getInstant("updateTimeUTC"),
                resourceReference = resourceReference,
                resourceName = resourceCache.getResourceName(resourceReference),
                resourceKind = resourceCache.getResourceKind(resourceReference),
                adapterKind = resourceCache.getAdapterKind(resourceReference),
                collectors = resourceCache.getCollectors(resourceReference),
                collectorGroups = resourceCache.getCollectorGroups(resourceReference),
                health = resourceCache.getHealth(resourceReference),
                risk = resourceCache.getRisk(resourceReference),
                efficiency = resourceCache.getEfficiency(resourceReference))
    } catch (e: JsonException) {
        // Logs with the exception attached and returns null, so getVROpsAlerts skips this alert
        // and keeps the rest.
        logger?.warnAndDebug("Could not create Aria Operations Alert from json: ${e.localizedMessage}", e)
        null
    }
}
