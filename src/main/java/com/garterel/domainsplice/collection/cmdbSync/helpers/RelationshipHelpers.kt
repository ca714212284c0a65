/*
 * Collects parent-to-child links between vROps resources for one sync class, and maps ServiceNow
 * relation type names to sys_ids. Relationships without a custom calculation become bulk
 * relationship requests, one per depth, and each is sent to the vROps client. Relationships with a
 * custom calculation produce their own parent-to-children maps. mapParentToChildren then parses
 * the vROps responses and merges in the custom maps, giving child uuid sets keyed by parent uuid.
 */
package com.garterel.domainsplice.collection.cmdbSync.helpers

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.configuration.CmdbSyncMode
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.toSysId
import com.garterel.domainsplice.model.vrops.BulkRelationshipRequest
import com.garterel.domainsplice.model.vrops.ResourceQuery
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

internal suspend fun getVROpsRelationshipsForType(
    tree: CmdbSyncTree,
    syncClass: AbstractCmdbCiSyncClass,
    vROpsResourcesOfType: Collection<VROpsResource>,
    vROpsClient: VROpsClient
): List<ObjectNode> {
    val vROpsRequests = createVROpsRelationshipRequest(tree, syncClass, vROpsResourcesOfType)
    // Requests are sent one after another inside the suspend map, so the responses come back in
    // the same order as the depth groups.
    return vROpsRequests.map { vROpsClient.getBulkRelationships(it) }
}

internal fun getCustomVROpsRelationsForType(
    tree: CmdbSyncTree,
    syncClass: AbstractCmdbCiSyncClass,
    vROpsResourcesBySyncClass: Map<String, List<VROpsResource>>,
    vROpsClient: VROpsClient
): Map<String, Set<String>> {
    val customVROpsRelationships = mutableMapOf<String, MutableSet<String>>()
    syncClass.relationships.forEach { relationship ->
        val relationMapping = relationship.customRelationshipCalculation?.let {
            // Only resource groups whose key resolves to a CI class in this tree reach the custom
            // calculation.
            val vrOpsResourcesForTree = vROpsResourcesBySyncClass.filterKeys { ciClassIdentifier ->
                tree.getCiClassByIdentifierNullable(ciClassIdentifier) != null
            }
            // This runs once for each relationship that has a custom calculation. Relationships
            // without one yield a null mapping and add nothing here.
            it(vROpsClient, vrOpsResourcesForTree)
        }

        relationMapping?.forEach { (parentUuid, childUuids) ->
            if (childUuids.isEmpty()) return@forEach
            customVROpsRelationships.getOrPut(parentUuid) { mutableSetOf() }.addAll(childUuids)
        }
    }
    return customVROpsRelationships
}

internal suspend fun ServiceNowClient.mapRelationTypeBySysId(logger: SimpleLogger?): Map<String, String> {
    // The map is inverted by value. If two names share one sys_id, associateBy keeps the last one,
    // so {A→x, B→x} becomes {x→B}.
    return mapRelationTypeByName(logger).entries.associateBy({ it.value }, { it.key })
}

internal suspend fun ServiceNowClient.mapRelationTypeByName(logger: SimpleLogger?): Map<String, String> {
    val returnFields = ReturnedFields().apply {
        add("name")
        add("sys_id")
    }

    return try {
        val responseString = getTable("cmdb_rel_type", listOf(returnFields))
        val jsonRoot = responseString.asDocumentRoot()
        val result = jsonRoot.dig("result").asJsonArray().mapNotNull { item ->
            val obj = item.asJsonObject()
            // Each row has its own catch, so a single malformed row is logged and dropped without
            // discarding the whole table.
            try {
                val name = obj.dig("name").asString()
                val sysId = obj.dig("sys_id").asString().toSysId()
                name to sysId
            } catch (ex: JsonException) {
                logger?.warnAndDebug("Could not parse relation type ${obj.toJson()}: ${ex.message}", ex)
                null
            }
        }
        // If a name appears more than once, toMap keeps the last sys_id seen.
        result.toMap()
    } catch (ex: JsonException) {
        // Not being able to resolve relation types isn't lethal, it just means that
        // we can't be sure if a relation exists.
        logger?.warn("Could not parse relation types to sys_ids. Resolving existing relationships in the CMDB is not possible. Relationships cannot be deleted if they no longer exist.")
        // This is reached only when the response or its result array cannot be read. Callers then
        // get an empty map instead of an exception.
        mapOf()
    }
}

private fun createVROpsRelationshipRequest(
    tree: CmdbSyncTree,
    syncClass: AbstractCmdbCiSyncClass,
    vROpsResourcesOfType: Collection<VROpsResource>
): List<BulkRelationshipRequest> {
    // With no resources of this type, no requests are built, so no vROps calls are made.
    if(vROpsResourcesOfType.isEmpty()) return listOf()
    // Relationships with a custom calculation are excluded here because
    // getCustomVROpsRelationsForType handles them.
    return syncClass.relationships.filter {
        null == it.customRelationshipCalculation
    }
    .groupBy { it.depth }
    .map { (depth, relationships) ->
        val resourceUuids = vROpsResourcesOfType.map { it.uuid }
        // Adapter kinds and resource kinds are gathered as two separate sets, not as pairs. For
        // example, children (A,k1) and (B,k2) give {A,B} and {k1,k2}.
        val resourceAdapterKinds = relationships.map {
            tree.getCiClassByIdentifier(it.childClassIdentifier).resourceType.vROps.adapterKind
        }.toSet()
        val resourceKinds = relationships.map {
            tree.getCiClassByIdentifier(it.childClassIdentifier).resourceType.vROps.resourceKind
        }.toSet()
        val query = ResourceQuery(resourceAdapterKinds, resourceKinds)
        BulkRelationshipRequest(resourceIds = resourceUuids, resourceQuery = query, hierarchyDepth = depth)
    }
}

internal fun mapParentToChildren(
    vROpsRelationships: List<ObjectNode>,
    vROpsResourcesById: Map<String, VROpsResource>,
    syncMode: CmdbSyncMode,
    additionalParentToChildUuids: Map<String, Set<String>>,
    logger: SimpleLogger?
): List<Pair<String, Set<String>>> {
    val finalMap = mutableMapOf<String, MutableSet<String>>()
    vROpsRelationships.forEach { vROpsRelationship ->
        try {
            val documentRoot = vROpsRelationship.asDocumentRoot()
            // In each entry, the related resources are treated as parents and the entry's own
            // resource as the child.
            documentRoot.dig("resourcesRelations").asJsonArray().asSequence().mapNotNull { resourceRelations ->
                try {
                    val resourceRelationsObj = resourceRelations.asJsonObject()
                    // Related ids that are not in vROpsResourcesById are dropped without a
                    // warning.
                    val parents = resourceRelationsObj.dig("relatedResources").asJsonArray().mapNotNull { relatedResource ->
                        vROpsResourcesById[relatedResource.asString()]
                    }
                    // If the child is unknown, the entry yields null and is skipped.
                    val child = resourceRelationsObj.dig("resource", "identifier").asString().let { identifier ->
                        vROpsResourcesById[identifier] ?: return@mapNotNull null
                    }
                    parents.mapNotNull { parent ->
                        if (syncMode == CmdbSyncMode.POPULATE_AND_DELETE_WHEN_NOT_EXISTING && (!parent.exists() || !child.exists())) return@mapNotNull null
                        parent to child
                    }
                } catch (ex: JsonException) {
                    logger?.warnAndDebug("Could not parse parent or child from resourceRelation ${resourceRelations.asJsonObject().toJson()}: ${ex.message}", ex)
                    null
                }
            }.flatten().forEach { (parent, child) ->
                finalMap.getOrPut(parent.uuid) { mutableSetOf() }.add(child.uuid)
            }
        } catch (ex: JsonException) {
            // A response whose resourcesRelations cannot be read is logged and skipped. The other
            // responses are still processed.
            logger?.warnAndDebug("Could not parse resourcesRelations for ${vROpsRelationship.toJson()}: ${ex.message}", ex)
        }
    }
    // Custom mappings are merged last and bypass the sync-mode existence check that the vROps
    // pairs go through.
    additionalParentToChildUuids.forEach { (parentUuid, childUuids) ->
        finalMap.getOrPut(parentUuid) { mutableSetOf() }.addAll(childUuids)
    }
    // The result has one pair per parent uuid, and its child set holds no duplicates.
    return finalMap.toList()
}
