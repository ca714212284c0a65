/*
 * Works out, for each filtered vROps resource with a sync class, the relationships through which
 * it depends on related resources. Direct relationships come first: getChildDependencies covers
 * those where the resource is the parent, and getParentDependencies those where it is the child,
 * both read from parentToChildrenMapping and the sync tree. These are then walked transitively, so
 * each list also holds relationships of resources reachable from it.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.helper.asyncMapNotNull
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType

internal suspend fun getDependenciesByUuid(
    filteredResourcesByUuid: Map<String, VROpsResource>,
    tree: CmdbSyncTree,
    filteredResourcesByType: Map<VROpsResourceType, List<VROpsResource>>,
    parentToChildrenMapping: Map<String, Set<String>>
): Map<String, List<DependentRelationshipInfo>> {

    // A resource whose type has no entry in syncClassesByVROpsType yields null, so it is absent
    // from this map and from the result.
    val firstLevelDeps = filteredResourcesByUuid.entries.asyncMapNotNull("Map Filtered Resource Dependencies") { (uuid, resource) ->
        val syncClass = tree.syncClassesByVROpsType[resource.type] ?: return@asyncMapNotNull null
        uuid to getDirectDependenciesForResource(
            tree,
            syncClass,
            resource,
            filteredResourcesByUuid,
            filteredResourcesByType,
            parentToChildrenMapping
        )
    }
        .toMap()
    // The walk reads only firstLevelDeps, so a reached uuid missing from it adds nothing further.
    // Example: if A lists only A→B and B lists only B→C, A gets [A→B, B→C] and B gets [B→C].
    return firstLevelDeps.keys.map { it to getDependenciesOfUuidRecursively(it, firstLevelDeps) }.toMap()
}

// Follows each relationship to the resource on its other end and collects that resource's dependencies too.
// A uuid already on the current path ends that branch, so a relationship listed by both its ends is not followed back.
private fun getDependenciesOfUuidRecursively(
    uuid: String,
    dependentRelationships: Map<String, List<DependentRelationshipInfo>>,
    path: Set<String> = emptySet()
): List<DependentRelationshipInfo> {
    if (uuid in path) return emptyList()
    return dependentRelationships[uuid]?.flatMap {
        // When the current uuid is the child of the relationship, the walk continues from its
        // parent.
        val otherResourceUuid = if(it.parent.uuid == uuid) it.child.uuid else it.parent.uuid
        listOf(it) + getDependenciesOfUuidRecursively(otherResourceUuid, dependentRelationships, path + uuid)
    } ?: emptyList()
}

private fun getDirectDependenciesForResource(
    tree: CmdbSyncTree,
    syncClass: AbstractCmdbCiSyncClass,
    resource: VROpsResource,
    resourcesByUuid: Map<String, VROpsResource>,
    resourcesByType: Map<VROpsResourceType, List<VROpsResource>>,
    parentToChildrenMapping: Map<String, Set<String>>
): List<DependentRelationshipInfo> {
    // Entries with this resource as parent come first, then those with it as child.
    val dependentChildren = getChildDependencies(tree, parentToChildrenMapping, resource, resourcesByUuid, syncClass)

    val dependentParents = getParentDependencies(tree, syncClass, resourcesByType, parentToChildrenMapping, resource)

    return dependentChildren + dependentParents
}

private fun getParentDependencies(
    tree: CmdbSyncTree,
    syncClass: AbstractCmdbCiSyncClass,
    resourcesByType: Map<VROpsResourceType, List<VROpsResource>>,
    parentToChildrenMapping: Map<String, Set<String>>,
    resource: VROpsResource
): List<DependentRelationshipInfo> {
    // For each found parent, every relationship on the parent's sync class flagged
    // dependentIdentifierForChild adds one entry with that parent and this resource. A parent type
    // without a sync class adds none.
    return tree.dependentParentRelationshipPerSyncClass[syncClass]
        ?.flatMap {
            // Parents are searched only among filtered resources of each configured parent type.
            // They are kept when parentToChildrenMapping lists this resource under them.
            val potentialParents = resourcesByType[it.resourceType.vROps] ?: emptyList()
            potentialParents.filter { parent ->
                parentToChildrenMapping[parent.uuid]?.contains(resource.uuid) == true
            }
        }
        ?.flatMap { parent ->
            tree.syncClassesByVROpsType[parent.type]
                ?.relationships
                ?.filter { it.dependentIdentifierForChild }
                ?.map { relationship ->
                    DependentRelationshipInfo(parent, resource, relationship.relationshipType)
                } ?: emptyList()
        } ?: emptyList()
}

private fun getChildDependencies(
    tree: CmdbSyncTree,
    parentToChildrenMapping: Map<String, Set<String>>,
    resource: VROpsResource,
    resourcesByUuid: Map<String, VROpsResource>,
    syncClass: AbstractCmdbCiSyncClass
): List<DependentRelationshipInfo> {
    // Child uuids absent from resourcesByUuid are dropped. Each remaining child adds one entry per
    // relationship that getChildRelationshipsToClass returns for its type with
    // dependentIdentifierForParent set.
    return parentToChildrenMapping[resource.uuid]
        ?.mapNotNull { resourcesByUuid[it] }
        ?.flatMap { childResource ->
            syncClass.getChildRelationshipsToClass(tree, childResource.type, dependentIdentifierForParent = true)
                .map { DependentRelationshipInfo(resource, childResource, it.relationshipType) }
        } ?: emptyList()
}
