/*
 * Reconciles the ServiceNow CMDB relationships of one sync class with the parent-child relations
 * that vROps reports, using the table API. The entry function gathers matched resources and builds
 * a map from each parent to its children out of standard and custom vROps relationships. It then
 * starts one concurrent resolution per parent. Each resolution reads the parent's outbound
 * relations and keeps those of the relationship kinds configured for the class. It deletes the
 * ones vROps no longer shows and adds the missing ones in one batch, and the per-parent counts are
 * summed and published as statistics.
 */
package com.garterel.domainsplice.collection.cmdbSync.helpers

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.cmdbSync.ISyncStrategy
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.configuration.CmdbSyncMode
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.model.servicenow.ServiceNowOutboundRelation
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.getOutboundRelations
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ISyncStrategy.addAndDeleteRelationshipsForTypeWithTableAPI(
    tree: CmdbSyncTree,
    syncClass: AbstractCmdbCiSyncClass,
    retrievalResult: CmdbSyncResourceRetrievalResult,
    relationTypeToSysId: Map<String, String>
): RelationAddDeleteResult {
    if (syncClass.relationships.isEmpty())
        return RelationAddDeleteResult(0, 0)
    // A missing sync mode is handled like having nothing to sync, because the mode decides below
    // which parents are considered.
    val syncMode = configuration.cmdbSyncConfiguration?.syncMode
    ?: return RelationAddDeleteResult(0, 0)

    val parentMatchedResources = retrievalResult.matchedResourcesBySyncClassIdentifier[syncClass.classIdentifier]
    ?: return RelationAddDeleteResult(0, 0)
    // Children may belong to any sync class in the tree, so lookups use the matched resources of
    // every class keyed by vROps uuid; if two classes match the same uuid, associateBy keeps the
    // later one.
    val allMatchedResources = tree.syncClasses
        .flatMap { retrievalResult.matchedResourcesBySyncClassIdentifier[it.classIdentifier] ?: emptyList() }
        .associateBy { it.vROpsResource.uuid }

    val standardVROpsRelationships =
        getVROpsRelationshipsForType(tree, syncClass, parentMatchedResources.byVROpsResource.keys, vROpsClient)
    val customVROpsRelationships = getCustomVROpsRelationsForType(tree, syncClass, retrievalResult.filteredVROpsResourcesByCiClassIdentifier, vROpsClient)
    // The result is concatenated below with pairs of parent uuid and child uuid set, so it must be
    // an iterable of such pairs.
    val parentToChildMapping = mapParentToChildren(
        standardVROpsRelationships,
        retrievalResult.vROpsResourcesById,
        syncMode,
        customVROpsRelationships,
        logger
    )

    // The placeholder pairs come before the mapping, so toMap lets a real child set replace the
    // empty one for the same parent; in POPULATE_AND_DELETE_WHEN_NOT_EXISTING mode only parents
    // whose vROps resource exists get a placeholder.
    val results = coroutineScope {
        // Matched parents without any child in vROps are kept, so relations vROps no longer reports are deleted.
        (parentMatchedResources.filter { syncMode != CmdbSyncMode.POPULATE_AND_DELETE_WHEN_NOT_EXISTING || it.vROpsResource.exists() }
            .map { it.vROpsResource.uuid to setOf<String>() } + parentToChildMapping).toMap().mapNotNull { (parentId, childStringIds) ->
            val parentResource = allMatchedResources[parentId] ?: return@mapNotNull null
            // Parents missing from allMatchedResources are skipped above, and child uuids without
            // a match are dropped here, so only relations between matched CIs are reconciled.
            val childResources = childStringIds.mapNotNull { allMatchedResources[it] }.map { it.serviceNowResource }

            // One coroutine runs per parent; coroutineScope waits for all of them, and a failure
            // in any one cancels the others and is rethrown.
            async(CoroutineName("Resolve relationships for Parent Type ${syncClass.resourceType.serviceNow.cmdbCiClass}")) {
                resolveRelationshipsForParent(
                    tree = tree,
                    parent = parentResource.serviceNowResource,
                    children = childResources,
                    serviceNowResourcesById = retrievalResult.serviceNowCisBySysId,
                    syncClass = syncClass,
                    relationTypeToSysId = relationTypeToSysId
                )
            }
        }.awaitAll()
    }.filterNotNull()

    // combine on an empty list gives zero counts, and both statistics are recorded even when they
    // are zero.
    return results.combine().also {
        statisticGroup.withStatistics(
            Statistic(
                "${syncClass.resourceType.serviceNow.cmdbCiClass} CI Relationships Deleted in the CMDB",
                it.relationsDeleted,
                listOf("Resource", "ServiceNow", "CMDB")
            ),
            Statistic(
                "${syncClass.resourceType.serviceNow.cmdbCiClass} CI Relationships Added in the CMDB",
                it.relationsAdded,
                listOf("Resource", "ServiceNow", "CMDB")
            )
        )
    }
}

/**
 * Retrieves the outbound relations of the passed in [parent] ServiceNow resource
 */
private suspend fun ISyncStrategy.getExistingChildRelationships(parent: ServiceNowResource): List<ServiceNowOutboundRelation> {
    val requestedFields = ReturnedFields().apply {
        add("sys_id")
    }

    // The outbound relations are read from the parent record that the client returns.
    val cmdbObject = serviceNowClient.getCmdbObject(parent, listOf(requestedFields))
    return cmdbObject.getOutboundRelations(logger)
}

/**
 * Builds "<child CMDB class>:<relation type sys id>", e.g. child class C with a type mapped to T
 * gives "C:T"; an unmapped type is interpolated as "null".
 */
private fun AbstractCmdbRelationship.identifierForComparison(tree: CmdbSyncTree, relationTypeToSysId: Map<String, String>): String {
    return "${tree.getCiClassByIdentifier(this.childClassIdentifier).resourceType.serviceNow.cmdbCiClass}:${relationTypeToSysId[this.relationshipType]}"
}

/**
 * Uses the same format as the configured-relationship key, but takes the class from the actual
 * target CI, so the two sides compare as plain strings.
 */
private fun ServiceNowOutboundRelation.identifierForComparison(childResource: ServiceNowResource) : String {
    return "${childResource.ciType.cmdbCiClass}:${typeSysId}"
}

private suspend fun ISyncStrategy.resolveRelationshipsForParent(
    tree: CmdbSyncTree,
    parent: ServiceNowResource,
    children: List<ServiceNowResource>,
    serviceNowResourcesById: Map<String, ServiceNowResource>,
    syncClass: AbstractCmdbCiSyncClass,
    relationTypeToSysId: Map<String, String>
): RelationAddDeleteResult {
    val relationSysIdsForCiClass = syncClass.relationships.map {
        it.identifierForComparison(tree, relationTypeToSysId)
    }

    // Only relations to known CIs whose child class and relation type are configured for this sync class
    val existingChildRelationships = getExistingChildRelationships(parent)
        .filter {
            // A relation whose target is not among the loaded CIs yields null, which is not true,
            // so it is neither kept nor ever deleted here.
            serviceNowResourcesById[it.target]?.let { targetResource ->
                relationSysIdsForCiClass.contains(it.identifierForComparison(targetResource))
            } == true
        }

    // Each child yields one expected relation per configured relationship whose child class equals
    // the child's CMDB class, and types without a sys id mapping are skipped; e.g. two configured
    // types for that class give two relations.
    val detectedVROpsChildRelationships = children.flatMap { child ->
        syncClass.relationships.filter {
            tree.getCiClassByIdentifier(it.childClassIdentifier).resourceType.serviceNow.cmdbCiClass == child.ciType.cmdbCiClass
        }.mapNotNull {
            relationTypeToSysId[it.relationshipType]
        }.map { typeId ->
            ServiceNowOutboundRelation(
                null,
                parent.sysId,
                typeId,
                child.sysId
            )
        }
    }

    // Membership here and below relies on ServiceNowOutboundRelation equality between the fetched
    // relations and the ones built above.
    val relationshipsToDelete = existingChildRelationships.filter { !detectedVROpsChildRelationships.contains(it) }
    // Deletes run concurrently, and only calls that return true are counted.
    val successfulDeletes = coroutineScope {
        relationshipsToDelete.map {
            async(CoroutineName("Deleting Relationships for Parent $parent")) {
                serviceNowClient.deleteRelationship(parent.ciType, it)
            }
        }
    }.awaitAll().filter { it }
    val relationshipsToAdd = detectedVROpsChildRelationships.filterNot { existingChildRelationships.contains(it) }
    // An empty add list skips the client call; otherwise the batch counts as a whole, so a false
    // result records zero additions.
    val relationshipsAdded = if (relationshipsToAdd.isEmpty()) {
        false
    } else {
        serviceNowClient.addRelationships(parent, relationshipsToAdd)
    }

    return RelationAddDeleteResult(
        relationsAdded = if (relationshipsAdded) relationshipsToAdd.size else 0,
        relationsDeleted = successfulDeletes.size
    )
}

/**
 * Sums each count starting from zero, e.g. (2 added, 1 deleted) and (0, 3) give (2, 4).
 */
private fun List<RelationAddDeleteResult>.combine() : RelationAddDeleteResult {
    return fold(initial = RelationAddDeleteResult(0, 0)) { acc, addDeleteResult ->
        RelationAddDeleteResult(
            relationsAdded = acc.relationsAdded + addDeleteResult.relationsAdded,
            relationsDeleted = acc.relationsDeleted + addDeleteResult.relationsDeleted
        )
    }
}
