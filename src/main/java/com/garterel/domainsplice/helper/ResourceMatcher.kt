/*
 * Pairs vROps resources with ServiceNow CIs by a shared match id, and finds duplicate ServiceNow
 * CIs whose sys_ids can be deleted. Matching indexes each configured type's CIs by match id and
 * looks up each vROps resource's own match id; leftover resources come from
 * getUnmatchedVROpsResources. Deduplication groups managed CIs by match id for each sync class and
 * downloads the full CMDB object of every CI in a group of two or more. It keeps one object,
 * chosen by a fold over pairwise rules, and reports the rest per class identifier and as
 * statistics. createMatchId builds the sorted "column=value" keys.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.ManagedCisFile
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.helpers.mapRelationTypeBySysId
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.MatchedResource
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowObjectInstance
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.vmware.vrops.logging.AdapterLoggerFactory

/**
 * For each configured resource type that has both a vROps resource list and a ServiceNow CI list,
 * returns the pairs whose match ids are equal. Types missing on either side are left out of the
 * map entirely rather than mapped to an empty result.
 */
fun matchResourcesForGroupsAndAlerts(
    domainSpliceConfiguration: DomainSpliceConfiguration,
    serviceNowCisByType: Map<ServiceNowResourceType, List<ServiceNowResource>>,
    vROpsResourcesByResourceType: Map<VROpsResourceType, List<VROpsResource>>,
    loggerFactory: AdapterLoggerFactory? = null
): Map<ResourceTypeConfiguration, MatchedResources> {
    val logger = loggerFactory.makeLogger("matchResourcesForGroupsAndAlerts")

    return domainSpliceConfiguration.resourceTypes.mapNotNull { resourceType ->
        val vropsResources = vROpsResourcesByResourceType[resourceType.vROps.type] ?: return@mapNotNull null

        // A ServiceNow CI that yields no match id is skipped. When two CIs share a match id, the
        // later one in the list wins.
        val serviceNowResourcesByIndex =
            serviceNowCisByType[resourceType.serviceNow.type]?.let { serviceNowResources ->
                serviceNowResources.mapNotNull { serviceNowResource ->
                    serviceNowResource.getServiceNowVROpsMatchId(
                        resourceType
                    )?.let { it to serviceNowResource }
                }.toMap()
            } ?: return@mapNotNull null

        // Each vROps resource matches at most one CI, the one stored under its match id. vROps
        // resources without a hit are dropped here and are only recovered through
        // getUnmatchedVROpsResources.
        resourceType to
                vropsResources.mapNotNull { vROpsResource ->
                    serviceNowResourcesByIndex[vROpsResource.createResourceMatchId(resourceType, logger)]?.let { sNResource ->
                        MatchedResource(vROpsResource, sNResource)
                    }
                }.let { MatchedResources(it) }
    }.toMap()
}

/**
 * Lists the resources of the type's vROps type that the matched set does not contain; a type with
 * no entry gives an empty list.
 */
fun getUnmatchedVROpsResources(
    resourceType: ResourceTypeConfiguration,
    matchedResourcesForType: MatchedResources,
    vROpsResourcesByType: Map<VROpsResourceType, List<VROpsResource>>
): List<VROpsResource> {
    return vROpsResourcesByType[resourceType.vROps.type]?.filter { vRopsRes ->
        !matchedResourcesForType.containsVROpsResource(vRopsRes)
    } ?: emptyList()
}

suspend fun findSysIdsToDelete(
    retrievalResult: CmdbSyncResourceRetrievalResult,
    statisticsManager: StatisticManager,
    serviceNowClient: ServiceNowClient,
    loggerFactory: AdapterLoggerFactory?
): Map<String, List<String>> {
    val logger = loggerFactory.makeLogger("findSysIdsToDelete")

    val deduplicateCmdbResources = statisticsManager.start("Deduplicate CMDB Resources")

    // Index over every retrieved CI of all types, passed to the comparisons so that relation
    // targets can be resolved. If a sys_id appears twice, associateBy keeps the later CI.
    val serviceNowCisBySysId =
        retrievalResult.serviceNowResourcesByType
            .values
            .flatten()
            .associateBy { snResource -> snResource.sysId }

    // Fetched once, before any grouping, and shared by every duplicate group.
    val sysIdToRelationType = serviceNowClient.mapRelationTypeBySysId(logger)

    // Only CIs that pass ManagedCisFile.ciIsManaged are considered. Grouping is repeated for each
    // sync class configured for the ServiceNow type, because the match id is built from the class
    // definition. A type with no configured sync classes contributes nothing.
    val sysIdsToDeleteByCiClass =
        retrievalResult.serviceNowResourcesByType
            .flatMap { (type, serviceNowCisOfType) ->
                retrievalResult.configuration.syncClassesByServiceNowType[type]
                    ?.mapNotNull { syncClass ->
                        syncClass
                            .let { cmdbCiDefinition ->
                                serviceNowCisOfType
                                    .filter { ManagedCisFile.ciIsManaged(it) }
                                    .groupBy { it.getServiceNowVROpsMatchId(cmdbCiDefinition) }
                            }
                            .mapNotNull { (matchId, duplicatedCis) ->
                                if (matchId == null || duplicatedCis.size < 2) {
                                    // If there is only one CI here, or its match id could not be built, we don't have duplicates to remove so ignore
                                    null
                                } else {
                                    logger.warn("Found ${duplicatedCis.size} duplicated ${syncClass.resourceType.serviceNow.cmdbCiClass}  CIs for a match identifier for the following sys_ids ${duplicatedCis.map { it.sysId }}")

                                    // Downloads every CI in the group and returns all sys_ids
                                    // except the kept one, so a group of three yields two.
                                    findDuplicateSysIdsToDelete(
                                        retrievalResult.configuration,
                                        syncClass,
                                        duplicatedCis,
                                        serviceNowClient,
                                        sysIdToRelationType,
                                        serviceNowCisBySysId,
                                        logger
                                    )
                                }
                            }
                            .flatten()
                            .let { sysIdsToDelete ->
                                if (sysIdsToDelete.isEmpty()) {
                                    // Dropping empty results keeps sync classes without duplicates
                                    // out of both the statistics and the returned map.
                                    null
                                } else {
                                    syncClass to sysIdsToDelete
                                }
                            }
                    }
                    ?: emptyList()
            }

    // Sync classes that share a CMDB CI class are merged into one statistic, and its sys_ids form
    // a set, so an id found through two classes counts once.
    sysIdsToDeleteByCiClass
        .groupBy(
            { (cmdbCiDefinition) -> cmdbCiDefinition.resourceType.serviceNow.cmdbCiClass },
            { (_, sysIds) -> sysIds })
        .map { (cmdbCiClassName, sysIdLists) ->
            Statistic(
                "$cmdbCiClassName Duplicate CIs To Delete",
                sysIdLists.flatten().toSet(),
                listOf("Resource", "ServiceNow", "CMDB")
            )
        }
        .let { deduplicateCmdbResources.withStatistics(it) }

    // Stopped only after the statistics have been attached to the handle.
    deduplicateCmdbResources.stop()

    // Because associate keeps the last value for a key, a later sync class with the same
    // classIdentifier replaces an earlier one.
    return sysIdsToDeleteByCiClass.associate { (cmdbCiDefinition, sysIds) ->
        cmdbCiDefinition.classIdentifier to sysIds
    }
}

/**
 * Makes one CMDB request per duplicate CI, in list order, before comparing.
 */
private suspend fun findDuplicateSysIdsToDelete(
    cmdbSyncConfiguration: CmdbSyncConfiguration,
    syncClass: AbstractCmdbCiSyncClass,
    duplicatedCis: List<ServiceNowResource>,
    serviceNowClient: ServiceNowClient,
    sysIdToRelationType: Map<String, String>,
    serviceNowResourceBySysId: Map<String, ServiceNowResource>,
    logger: SimpleLogger
) =
    duplicatedCis
        .map { serviceNowResource ->
            with(ServiceNowObjectInstance) {
                // with(ServiceNowObjectInstance) puts the companion's members in scope, so the
                // serviceNowObjectInstance conversion applies to the downloaded object.
                serviceNowClient.getCmdbObject(serviceNowResource).serviceNowObjectInstance(logger)
            }
        }
        .let { snDownloadedObjectInstances ->
            val objectToUse = dedupeSnowObjectInstances(
                cmdbSyncConfiguration,
                syncClass,
                snDownloadedObjectInstances,
                sysIdToRelationType,
                serviceNowResourceBySysId
            )

            // The comparison is by sys_id, so every instance that carries the kept instance's
            // sys_id is excluded from deletion.
            snDownloadedObjectInstances.filterNot { it.sysId == objectToUse.sysId }.map { it.sysId }
        }

/**
 * Throws on an empty list and returns a single instance unchanged; otherwise it reduces the list
 * pairwise to the one instance to keep.
 */
private fun dedupeSnowObjectInstances(
    cmdbSyncConfiguration: CmdbSyncConfiguration,
    syncClass: AbstractCmdbCiSyncClass,
    objectInstances: List<ServiceNowObjectInstance>,
    sysIdToRelationType: Map<String, String>,
    serviceNowResourceBySysId: Map<String, ServiceNowResource>
): ServiceNowObjectInstance {
    if (objectInstances.isEmpty()) {
        throw Exception("Cannot deduplicate an empty list of object instances")
    }

    if (objectInstances.size == 1) {
        return objectInstances.first()
    }

    // foldRight walks from last to first, with the accumulator seeded by the first element. The
    // lambda receives the element as firstInstance and the running winner as secondInstance. For
    // [A, B, C] it compares C with A, then B with that winner, then A with the result.
    return objectInstances.foldRight(objectInstances.first()) { firstInstance, secondInstance ->
        if (firstInstance == secondInstance) {
            // Objects are exactly equal so just get the older one
            chooseOlderInstance(firstInstance, secondInstance)
        } else if (firstInstance.equalExceptOurPropertiesAndRelations(
                cmdbSyncConfiguration, secondInstance, syncClass, sysIdToRelationType, serviceNowResourceBySysId
            )
        ) {
            // TODO: Need to figure out a better way to handle this
            // Instances are mostly equal, but some property or relation is different
            // In this case, we pick the one with more relations
            // And if that is ambiguous, get the one with the oldest updated data
            chooseMoreRelationsInstance(firstInstance, secondInstance)
                ?: chooseOlderInstance(firstInstance, secondInstance)
        } else {
            // Instances are not equal due to property or relation values
            // Pick the instance with more properties and relations
            firstInstance.chooseObjectWithMorePropsAndRelations(
                cmdbSyncConfiguration, secondInstance, syncClass, sysIdToRelationType, serviceNowResourceBySysId
            )
        }
    }
}

/**
 * Returns the first instance when isOlder reports it older than the second, and the second
 * instance in every other case.
 */
private fun chooseOlderInstance(
    firstInstance: ServiceNowObjectInstance,
    secondInstance: ServiceNowObjectInstance
) =
    if (firstInstance.isOlder(secondInstance)) {
        firstInstance
    } else {
        secondInstance
    }

/**
 * Returns null when both relation counts are equal, or when each instance leads on a different
 * count, so the caller falls back to age. Example: first with 3 outbound and 1 inbound against
 * second with 2 and 2 gives null, while first with 3 and 2 against 2 and 2 gives first.
 */
private fun chooseMoreRelationsInstance(
    firstInstance: ServiceNowObjectInstance,
    secondInstance: ServiceNowObjectInstance
) =
    if (
        firstInstance.outboundRelations.size == secondInstance.outboundRelations.size &&
        firstInstance.inboundRelations.size == secondInstance.inboundRelations.size
    ) {
        null
    } else if (
        firstInstance.outboundRelations.size >= secondInstance.outboundRelations.size &&
        firstInstance.inboundRelations.size >= secondInstance.inboundRelations.size
    ) {
        firstInstance
    } else if (
        secondInstance.outboundRelations.size >= firstInstance.outboundRelations.size &&
        secondInstance.inboundRelations.size >= firstInstance.inboundRelations.size
    ) {
        secondInstance
    } else {
        // Count relations is ambiguous
        null
    }

/**
 * Sorting by column name makes the id independent of input order, so [("b","2"),("a","1")] becomes
 * "a=1|b=2". The sort is stable, so pairs with the same column keep their input order.
 */
fun createMatchId(columnNameToValues: List<Pair<String, String>>): String {
    return columnNameToValues
        .sortedBy { it.first }
        .joinToString(separator = "|") { "${it.first}=${it.second}" }
}

/**
 * Both functions would compile to the same static JVM signature taking a List in this file's
 * class, so the extension needs a distinct JVM name.
 */
@JvmName("createMatchIdExt")
fun List<Pair<String, String>>.createMatchId() = createMatchId(this)
