/*
 * Caches resource details and adapter-instance collector details fetched through the vROps client,
 * in two concurrent maps keyed by id. Each public getter reads the resource map first; on a miss
 * it fetches and parses the resource JSON, stores it with putIfAbsent and then reads the wanted
 * field. Collector lookups follow the resource's adapter instance ids into the adapter map in the
 * same way. Client or parse failures are logged and give null or an empty list. Nothing is cached
 * for a failure, so a later call fetches again. Entries are never evicted or refreshed.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.httpclients.VROpsClientException
import com.garterel.pendant.JsonException
import com.garterel.pendant.MissingKeyException
import com.garterel.pendant.jackson.asDocumentRoot
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Because vrOpsClient is a var, later misses use whichever client is set at that time, while
 * entries already cached stay as they are.
 */
class ResourceCache(var vrOpsClient: VROpsClient, loggerFactory: AdapterLoggerFactory?) {

    private val logger = loggerFactory.makeLogger(this::class.java.name)

    /**
     * A ConcurrentHashMap cannot hold null values, so only successfully parsed ResourceInfo
     * objects are stored.
     */
    private val resourceCache = ConcurrentHashMap<String, ResourceInfo>()

    private val adapterCache = ConcurrentHashMap<String, AdapterInfo>()

    suspend fun getResourceName(resourceId: String) : String? {
        // putIfAbsent returns the entry another caller stored first, or null when this one was
        // stored. The elvis therefore settles on a single shared object. Since name is non-null,
        // the fetch runs only when the id is absent from the map.
        return resourceCache[resourceId]?.name ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        }?.name
    }

    suspend fun getResourceKind(resourceId: String) : String? {
        return resourceCache[resourceId]?.kind ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        }?.kind
    }

    suspend fun getAdapterKind(resourceId: String) : String? {
        return resourceCache[resourceId]?.adapterKind ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        }?.adapterKind
    }

    suspend fun getHealth(resourceId: String) : Float? {
        return resourceCache[resourceId]?.health ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        }?.health
    }

    suspend fun getRisk(resourceId: String) : Float? {
        return resourceCache[resourceId]?.risk ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        }?.risk
    }

    suspend fun getEfficiency(resourceId: String) : Float? {
        return resourceCache[resourceId]?.efficiency ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        }?.efficiency
    }

    /**
     * Returns an empty list if the resource cannot be fetched. An adapter instance whose info
     * cannot be fetched adds nothing. Results follow the order of adapterInstances, and duplicate
     * collector ids are kept.
     */
    suspend fun getCollectors(resourceId: String) : List<String> {
        val resourceInfo = resourceCache[resourceId] ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        } ?: return emptyList()

        val result = ArrayList<String>()
        resourceInfo.adapterInstances.forEach { ai ->
            val adapterInfo = adapterCache[ai] ?: getAdapterInfo(ai)?.let {
                adapterCache.putIfAbsent(ai, it) ?: it
            }
            adapterInfo?.collectorId?.let {
                result.add(it)
            }
        }
        return result
    }

    /**
     * Works like getCollectors, except that adapter instances without a collectorGroupId are also
     * skipped.
     */
    suspend fun getCollectorGroups(resourceId: String) : List<String> {
        val resourceInfo = resourceCache[resourceId] ?: getResourceInfo(resourceId)?.let {
            resourceCache.putIfAbsent(resourceId, it) ?: it
        } ?: return emptyList()

        val result = ArrayList<String>()
        resourceInfo.adapterInstances.forEach { ai ->
            val adapterInfo = adapterCache[ai] ?: getAdapterInfo(ai)?.let {
                adapterCache.putIfAbsent(ai, it) ?: it
            }
            adapterInfo?.collectorGroupId?.let {
                result.add(it)
            }
        }
        return result
    }

    /**
     * Returns null if the client fails or a required key is missing. Missing badges only fall back
     * to -1. For example, badges [{type HEALTH, score 75}] give health 75, risk -1 and efficiency
     * -1.
     */
    private suspend fun getResourceInfo(resourceId: String) = try {
        val resourceJson = vrOpsClient.getResource(resourceId).asDocumentRoot()

        var health: Float? = null
        var risk: Float? = null
        var efficiency: Float? = null
        try {
            // A badge type other than the three known ones is ignored. If a type repeats, the
            // later badge's score wins.
            resourceJson.dig("badges").asJsonArray().forEach { badge ->
                try {
                    val score = badge.asJsonObject().dig("score").asFloat()
                    when (badge.asJsonObject().dig("type").asString()) {
                        "HEALTH" -> health = score
                        "RISK" -> risk = score
                        "EFFICIENCY" -> efficiency = score
                    }
                } catch (e: JsonException) {
                    warnAndDebug(logger, "Could not parse badge from resource info json due to missing score or type. Default score will be used: ${e.message}", e)
                }
            }
        } catch (e: JsonException) {
            warnAndDebug(logger, "Could not parse badges from resource info json. Default scores will be used: ${e.message}", e)
        }

        val adapterInstances = try {
            // mapNotNull drops any status state that lacks an adapterInstanceId. If the whole
            // array is missing, the list is empty and the collector getters return empty lists.
            resourceJson.dig("resourceStatusStates").asJsonArray().mapNotNull {
                try {
                    it.asJsonObject().dig("adapterInstanceId").asString()
                } catch (e: JsonException) {
                    warnAndDebug(logger, "Resource status state did not have an associated adapterInstanceId: ${e.message}", e)
                    null
                }
            }
        } catch (e: JsonException) {
            warnAndDebug(logger, "Could not parse resourceStatusStates from resource info. Cannot map to Adapter Instance IDs: ${e.message}", e)
            emptyList<String>()
        }

        // name, kind and adapterKind are required. A missing key here throws a JsonException,
        // which is caught below and makes the whole lookup null.
        ResourceInfo(
            resourceJson.dig("resourceKey", "name").asString(),
            resourceJson.dig("resourceKey", "resourceKindKey").asString(),
            resourceJson.dig("resourceKey", "adapterKindKey").asString(),
            adapterInstances,
            health ?: -1f,
            risk ?: -1f,
            efficiency ?: -1f
        )
    } catch (e: VROpsClientException) {
        warnAndDebug(logger, "Client failed when retrieving resource info for '$resourceId': ${e.localizedMessage}", e)
        null
    } catch (e: JsonException) {
        warnAndDebug(logger, "Failed to parse client response when retrieving resource info for '$resourceId': ${e.localizedMessage}", e)
        null
    }

    /**
     * collectorId is read as an integer and stored as its string form. A missing collectorGroupId
     * becomes null instead of failing the lookup.
     */
    private suspend fun getAdapterInfo(adapterId: String) = try {
        val adapterInstanceJson = vrOpsClient.getAdapterInstance(adapterId).asDocumentRoot()

        AdapterInfo(
            adapterInstanceJson.dig("collectorId").asInteger().toString(),
            try { adapterInstanceJson.dig("collectorGroupId").asString() } catch (e: MissingKeyException) { null }
        )
    } catch (e: VROpsClientException) {
        warnAndDebug(logger, "Client failed when retrieving adapter instance info for '$adapterId': ${e.localizedMessage}", e)
        null
    } catch (e: JsonException) {
        warnAndDebug(logger, "Failed to parse client response when retrieving adapter instance info for '$adapterId': ${e.localizedMessage}", e)
        null
    }

    /**
     * A score of -1 means the resource JSON gave no usable badge of that type.
     */
    data class ResourceInfo(
        val name: String,
        val kind: String,
        val adapterKind: String,
        val adapterInstances: List<String>,
        val health: Float,
        val risk: Float,
        val efficiency: Float
    )

    data class AdapterInfo(val collectorId: String, val collectorGroupId: String?)
}
