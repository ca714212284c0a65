package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.collection.alerting.ResourceCache
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.getInstant
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode


/**
 * If the "alerts" array itself cannot be read, the result is an empty list, not an exception.
 */
suspend fun ObjectNode.getVROpsAlerts(resourceCache: ResourceCache, logger: SimpleLogger? = null): List<VROpsAlert> {
    return try {
        val document = asDocumentRoot()
        val alerts = document.dig("alerts").asJsonArray()
        // mapNotNull drops only the alerts that fail to build, so one malformed entry does not
        // discard the rest of the list.
        alerts.mapNotNull { it.asJsonObject().getVROpsAlert(resourceCache, logger) }
    } catch (e: JsonException) {
        // With no logger the failure is silent.
        logger?.warnAndDebug("Could not parse Aria Operations alerts: ${e.message}", e)
        listOf()
    }
}

suspend fun ObjectNode.getVROpsAlert(resourceCache: ResourceCache, logger: SimpleLogger? = null): VROpsAlert? {
    return asDocumentRoot().getVROpsAlert(resourceCache, logger)
}

suspend fun JsonObject.getVROpsAlert(resourceCache: ResourceCache, logger: SimpleLogger? = null): VROpsAlert? {
    return try {
        // resourceId is read first because it keys every cache lookup below; if it cannot be read,
        // the JsonException makes this whole alert null.
        val resourceReference = dig("resourceId").asString()

        // The inner catches only handle IllegalArgumentException. That covers enum names that
        // valueOf matches case-sensitively and fails to find, and it gives INFORMATION, HEALTH or
        // null. Any JsonException raised inside them still reaches the outer catch and drops the
        // alert.
        VROpsAlert(
                // Unrecognised type or subtype leaves the alert without a type
                alertTypeAndSubtype = try {
                    val alertType = Type.fromValue(dig("type").asString())
                    val alertSubtype = SubType.fromValue(dig("subType").asString())
                    VROpsAlertType(alertType, alertSubtype)
                } catch (e: IllegalArgumentException) {
                    null
                },
                alertDefinitionName = dig("alertDefinitionName").asString(),
                alertId = dig("alertId").asString(),
                alertDefinitionId = dig("alertDefinitionId").asString(),
                priority = try { Criticality.valueOf(dig("alertLevel").asString()) } catch (e: IllegalArgumentException) { Criticality.INFORMATION },
                status = try { AlertStatus.valueOf(dig("status").asString()) } catch (e: IllegalArgumentException) { null },
                controlState = try { AlertControlState.valueOf(dig("controlState").asString()) } catch (e: IllegalArgumentException) { null },
                impact = try { AlertImpact.valueOf(dig("alertImpact").asString()) } catch (e: IllegalArgumentException) { AlertImpact.HEALTH },
                startTimeUTC = getInstant("startTimeUTC"),
                cancelTimeUTC = getInstant("cancelTimeUTC"),
                updateTimeUTC = getInstant("updateTimeUTC"),
                resourceId = resourceReference,
                resourceName = resourceCache.getResourceName(resourceReference),
                resourceKind = resourceCache.getResourceKind(resourceReference),
                adapterKind = resourceCache.getAdapterKind(resourceReference),
                collectors = resourceCache.getCollectors(resourceReference),
                collectorGroups = resourceCache.getCollectorGroups(resourceReference),
                resourceHealth = resourceCache.getHealth(resourceReference),
                resourceRisk = resourceCache.getRisk(resourceReference),
                resourceEfficiency = resourceCache.getEfficiency(resourceReference))
    } catch (e: JsonException) {
        logger?.warnAndDebug("Could not create Aria Operations Alert from json: ${e.localizedMessage}", e)
        null
    }
}
