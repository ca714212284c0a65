/*
 * Builds Identification and Reconciliation payloads for every enabled sync tree, posts them one by
 * one to ServiceNow, and turns the responses into CMDB statistics. createAndUpdate first calls
 * createPayloads, which decides discovery options per tree, gathers parent-to-child mappings for
 * the tree's sync classes concurrently and hands them to IREPayload.createRelationsPayload. Each
 * response is then read for item operations, class names and sysIds, and for relation operations.
 * Counts build up in local maps across all payloads and are only published once every payload has
 * been posted.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.ManagedCisFile
import com.garterel.domainsplice.collection.cmdbSync.helpers.getCustomVROpsRelationsForType
import com.garterel.domainsplice.collection.cmdbSync.helpers.getVROpsRelationshipsForType
import com.garterel.domainsplice.collection.cmdbSync.helpers.mapParentToChildren
import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.model.servicenow.toSysId
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private const val IRE_PAYLOAD_CHUNK_SIZE = 4

/**
 * Orchestrate the creation of payloads and post them to the Identity and Reconciliation API.
 *
 * Payloads are created on a per-sync-tree basis. Items and Relations are created within the
 * payload. The items represent the CIs that will be added or updated in the CMDB and the
 * relations represent the relationships between those CIs.
 *
 * Afterwards, the added and updated CI counts per class and the added relationship count are
 * recorded as statistics.
 */
internal suspend fun IRESyncStrategy.createAndUpdate(
    retrievalResult: CmdbSyncResourceRetrievalResult
) {
    // With no CMDB sync configuration, nothing is built or posted and no statistics are recorded,
    // not even zero counts.
    configuration.cmdbSyncConfiguration
            ?: return

    // The timing scope covers only payload building; the posting loop below is outside it.
    val creatingPayloadsScope = statisticManager.start("Creating CMDB Payloads")
    val payloads = createPayloads(retrievalResult)
    creatingPayloadsScope.stop()

    // Keyed by the className returned in each response item and summed over every payload, not per
    // payload.
    val createResourceCount: MutableMap<String, Int> = mutableMapOf()
    val updateResourceCount: MutableMap<String, Int> = mutableMapOf()
    var createdRelationshipCount = 0

    // Payloads are posted one after another in list order. Only JsonException is caught below, so
    // any other failure from postIdentifyReconcile ends the whole function before statistics are
    // recorded.
    for (payload in payloads) {
        val result = serviceNowClient.postIdentifyReconcile(payload)
        val resultRoot = result.asDocumentRoot()

        // If result.items is missing or not an array, the items of this payload are skipped, but
        // its relations are still read below.
        try {
            val itemsArray = resultRoot.dig("result", "items").asJsonArray()
            for (itemJsonObject in itemsArray) {
                // Counting and sysId recording use separate try blocks, so an item without
                // operation or className can still be added to the ManagedCisFile.
                try {
                    val operation = itemJsonObject.asJsonObject()
                            .dig("operation").asString()
                    val itemClassName = itemJsonObject.asJsonObject()
                            .dig("className").asString()
                    // Operations other than INSERT and UPDATE are not counted, but the item's
                    // sysId is still recorded below.
                    if (operation == "INSERT") {
                        createResourceCount[itemClassName] = (createResourceCount[itemClassName] ?: 0) + 1
                    } else if (operation == "UPDATE") {
                        updateResourceCount[itemClassName] = (updateResourceCount[itemClassName] ?: 0) + 1
                    }
                } catch (jsonException: JsonException) {
                    logger?.warnAndDebug(
                            "Could not parse operation and className from item ${itemJsonObject.asJsonObject().toJson()} from POST IRE result." +
                                    " The operation count statistic will not include this resource: ${jsonException.message}",
                            jsonException
                    )
                }

                // Save each item that is affected within the ManagedCisFile.
                try {
                    val sysId = itemJsonObject.asJsonObject()
                            .dig("sysId").asString().toSysId()

                    // write is called after every single sysId is added, so the file is written
                    // once per item rather than once per payload.
                    ManagedCisFile.addCiBySysId(sysId)
                    ManagedCisFile.write()
                } catch (jsonException: JsonException) {
                    logger?.warnAndDebug(
                            "Could not parse sysId from item ${itemJsonObject.asJsonObject().toJson()} from POST IRE result." +
                                    " It cannot be added to the ManagedCisFile: ${jsonException.message}",
                            jsonException
                    )
                }
            }
        } catch (jsonException: JsonException) {
            logger?.warnAndDebug("Could not retrieve items from POST IRE result: ${jsonException.message}", jsonException)
        }

        try {
            // Only relations reported with operation INSERT count; every other operation is
            // ignored.
            val relationsArray = resultRoot.dig("result", "relations").asJsonArray()
            for (relationJsonObject in relationsArray) {
                try {
                    val operation = relationJsonObject.asJsonObject()
                            .dig("operation").asString()
                    if (operation == "INSERT") {
                        createdRelationshipCount++
                    }
                } catch (jsonException: JsonException) {
                    logger?.warnAndDebug("Could not parse relation ${relationJsonObject.asJsonObject().toJson()} from POST IRE result: ${jsonException.message}", jsonException)
                }
            }
        } catch (jsonException: JsonException) {
            logger?.warnAndDebug("Could not retrieve relations from POST IRE result: ${jsonException.message}", jsonException)
        }
    }

    // A single total over all posted payloads, recorded even when it is zero.
    statisticGroup.withStatistics(
            Statistic(
                    "IRE Relationships Added in the CMDB",
                    createdRelationshipCount,
                    listOf("Resource", "ServiceNow", "CMDB")
            )
    )

    // Emits an added and an updated statistic for each distinct CI class configured on enabled
    // trees, using 0 when no response named it. Classes that IRE returned but that are not
    // configured are not reported. Example: responses with INSERT A, INSERT A, UPDATE A give "A
    // CIs Added" 2 and "A CIs Updated" 1.
    retrievalResult.configuration.enabledTrees
            .flatMap { tree -> tree.syncClasses }
            .map { it.resourceType.serviceNow.cmdbCiClass }
            .toSet()
            .forEach { cmdbCiClass ->
                statisticGroup.withStatistics(
                        Statistic(
                                "$cmdbCiClass CIs Added to the CMDB",
                                createResourceCount[cmdbCiClass] ?: 0,
                                listOf("Resource", "ServiceNow", "CMDB")
                        ),
                        Statistic(
                                "$cmdbCiClass CIs Updated in the CMDB",
                                updateResourceCount[cmdbCiClass] ?: 0,
                                listOf("Resource", "ServiceNow", "CMDB")
                        )
                )
            }

    // Discovery classes get the same treatment; if one equals a sync class above, the same pair of
    // statistic names is passed to withStatistics a second time.
    retrievalResult.configuration.enabledTrees
            .mapNotNull { it.discoverySettings?.discoveryClass }
            .map { it.resourceType.cmdbCiClass }
            .toSet()
            .forEach { discoveryClass ->
                statisticGroup.withStatistics(
                        Statistic(
                                "$discoveryClass CIs Added to the CMDB",
                                createResourceCount[discoveryClass] ?: 0,
                                listOf("Resource", "ServiceNow", "CMDB")
                        ),
                        Statistic(
                                "$discoveryClass CIs Updated in the CMDB",
                                updateResourceCount[discoveryClass] ?: 0,
                                listOf("Resource", "ServiceNow", "CMDB")
                        )
                )
            }
}

/**
 * Builds the payload list for every enabled tree in configuration order, returning an empty list
 * when no CMDB sync configuration exists. A ConfigurationException for any tree aborts the whole
 * list.
 */
private suspend fun IRESyncStrategy.createPayloads(
    retrievalResult: CmdbSyncResourceRetrievalResult
): List<IREPayload> {
    val syncConfiguration = configuration.cmdbSyncConfiguration
            ?: return listOf()

    return syncConfiguration.enabledTrees
            .flatMap { tree ->
                // Discovery is required for the tree unless its discovery settings mark it as optional.
                // Trees without a discovery class, or whose discovery state is unknown, sync without discovery.
                val discoverySettings = tree.discoverySettings
                val discoveryClass = discoverySettings?.discoveryClass
                // Discovery options are only worked out when the tree has both settings and a
                // discovery class; otherwise the default at the end of this expression applies.
                val discoveryOptions = if (discoverySettings != null && discoveryClass != null) {
                    // A null result, meaning the discovery state could not be determined, skips
                    // the check below and falls through to DiscoveryOptions(false, false, empty).
                    discoveryClass.discoveryIsInUse(serviceNowClient, logger)?.let { discoveryInUse ->
                        val discoveryIsOptional = discoverySettings.discoveryIsOptional
                        // Throws only when discovery is required (not optional) and reported as
                        // not in use; optional discovery that is off continues with an empty
                        // mapping.
                        if (!discoveryIsOptional && !discoveryInUse) {
                            throw ConfigurationException(
                                    "Cannot sync to the CMDB because discovery is required" +
                                            " for tree '$tree' but it is not enabled in the CMDB."
                            )
                        }
                        // The discovery mapping is fetched only when discovery is in use, avoiding
                        // the extra client calls otherwise.
                        val discoveryMapping = if (discoveryInUse) {
                            getDiscoveryMapping(tree, retrievalResult, serviceNowClient, vROpsClient, logger)
                        } else {
                            mapOf()
                        }
                        DiscoveryOptions(discoveryInUse, discoveryIsOptional, discoveryMapping)
                    }
                } else {
                    null
                } ?: DiscoveryOptions(false, false, mapOf())

                // The scope reuses the caller's coroutine context and therefore its Job, so these
                // async tasks are children of the caller, and a failure in one of them cancels the
                // caller.
                val currentScope = CoroutineScope(coroutineContext)
                val scopeContext = CoroutineName("Getting Data for Sync Tree '$tree'")
                // Every sync class of the tree starts at once; results are awaited in class order
                // and flattened. The resource map passed on is built from the filtered resources
                // of all the tree's sync classes, keyed by uuid.
                tree.syncClasses.map { syncClass ->
                    currentScope.async(scopeContext) {
                        // Classes with no filtered resources, an empty resource list or no
                        // configured relationships contribute no mappings.
                        val resourcesForClass = retrievalResult
                                .filteredVROpsResourcesByCiClassIdentifier[syncClass.classIdentifier]
                                ?: return@async listOf()

                        if(resourcesForClass.isEmpty() || syncClass.relationships.isEmpty())
                            return@async listOf()

                        val vropsRelationships =
                                getVROpsRelationshipsForType(
                                        tree,
                                        syncClass,
                                        resourcesForClass,
                                        vROpsClient
                                )
                        val customVROpsRelationships =
                                getCustomVROpsRelationsForType(
                                        tree,
                                        syncClass,
                                        retrievalResult.filteredVROpsResourcesByCiClassIdentifier,
                                        vROpsClient
                                )

                        // The pairs from all classes are merged with toMap, so when two classes
                        // yield the same key, the entry from the later sync class wins.
                        mapParentToChildren(
                            vropsRelationships,
                            retrievalResult.vROpsResourcesById,
                            syncConfiguration.syncMode,
                            customVROpsRelationships,
                            logger
                        )
                    }
                }
                        .flatMap { it.await() }
                        .toMap()
                .let { mappedResources ->
                    IREPayload.createRelationsPayload(
                    syncConfiguration,
                    tree,
                    tree.syncClasses.flatMap { retrievalResult.filteredVROpsResourcesByCiClassIdentifier[it.classIdentifier].orEmpty() }.associateBy { it.uuid },
                    mappedResources,
                    discoveryOptions,
                    logger
                    )
                        .also { payloads ->
                            logger?.info("There are ${payloads.size} payloads to be sent using IRE.")
                            // Compares the number of retrieved resources with the total item count
                            // over all of this tree's payloads.
                            logger?.info("${retrievalResult.vROpsResourcesById.size} resources are synced using ${payloads.sumOf { payload -> payload.items.size }} items in payloads")

                            // Find any resources that are present in multiple different payloads
                            val resourcesAffectingMultiplePayloads =
                                payloads
                                    .flatMap { payload -> payload.items }
                                    .fold(mutableMapOf<IREItem, Int>()) { resources, resource ->
                                        resources[resource] = (resources[resource] ?: 0) + 1
                                        // Counts occurrences by IREItem equality, so an item
                                        // repeated inside one payload also counts; only items
                                        // counted more than once are kept and grouped by
                                        // className.
                                        resources
                                    }
                                    .filter { (_, count) -> count > 1 }
                                    .map { (resource, count) -> resource to count }
                                    .groupBy { (resource, _) -> resource.className }

                            // Per class, it logs how many items repeat and the highest repeat
                            // count. Example: class A items counted 2 and 3 give "A: 2 had
                            // multiple occurrences in a max of 3 payloads." With no repeats, only
                            // the heading line is logged.
                            logger?.info(
                                "Synced Resources to be sent that appear in multiple payloads:\n    ${
                                    resourcesAffectingMultiplePayloads
                                        .map { (className, resourceToCountList) ->
                                            "$className: ${resourceToCountList.size} had multiple occurrences in a max of ${resourceToCountList.map { it.second }.maxOrNull()} payloads."
                                        }
                                        .joinToString("\n    ")
                                }")
                        }
                }
    }
}
