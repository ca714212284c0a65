/*
 * Packs filtered vROps resources, their parent–child links and discovery items into IRE import set
 * payloads, checking each against MAX_PAYLOAD_SIZE before adding to it. createRelationsPayload
 * first prunes resources to a fixed point with filterResources. It then walks them grouped by type
 * in sync class order, putting each resource with its children and dependency relations into a
 * payload that already holds the child, a payload with room, or a new one. Relations refer to
 * items by list position through uuidToIndex, so an item must be added before any relation that
 * names it, and items are only appended.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryRelation
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * Largest number of items in one IRE import set payload.
 */
private const val MAX_PAYLOAD_SIZE = 1000

/**
 * One import set payload; relation indices point into this payload's own items list.
 */
class IREPayload {

    /**
     * Append-only: an item's position is the index used by IRERelation values and by uuidToIndex,
     * so removing or reordering entries would misdirect relations.
     */
    val items = mutableListOf<IREItem>()

    /**
     * A set of data-class values, so adding a relation with the same parent, child and type again
     * has no effect.
     */
    val relations = mutableSetOf<IRERelation>()

    /**
     * Has entries only for resources added through the resource overload. Discovery items added by
     * value get no entry, and the capacity check counts these keys, not items.
     */
    val uuidToIndex = mutableMapOf<String, Int>()

    /**
     * Payloads with the same items in the same order and the same relations are equal whatever
     * uuidToIndex holds. List comparison depends on order; set comparison does not.
     */
    override fun equals(other: Any?) = when(other)
    {
        !is IREPayload -> false
        else -> items == other.items && relations == other.relations
    }

    /**
     * Looks the resource up by uuid, so a resource is converted and appended at most once per
     * payload. Example: with 4 items, a new resource goes through IREItem.fromResource, lands at
     * index 4 and is mapped uuid→4; a later call for the same uuid returns 4 without converting
     * again.
     */
    internal fun addItemIfNewAndGetIndex(vROpsResource: VROpsResource, syncClass: AbstractCmdbCiSyncClass, cmdbSyncConfiguration: CmdbSyncConfiguration): Int?
    {
        return when(vROpsResource.uuid in uuidToIndex.keys)
        {
            true -> uuidToIndex[vROpsResource.uuid]
            false ->
            {
                items.add(IREItem.fromResource(syncClass, cmdbSyncConfiguration, vROpsResource))
                uuidToIndex[vROpsResource.uuid] = items.size - 1
                items.size - 1
            }
        }

    }

    /**
     * Deduplicates by IREItem equality with two linear scans of items and records nothing in
     * uuidToIndex. Resources that share an equal discovery item therefore point at one entry.
     */
    internal fun addItemIfNewAndGetIndex(item: IREItem): Int
    {
        return when(item in items)
        {
            true -> items.indexOf(item)
            false ->
            {
                items.add(item)
                items.size - 1
            }
        }
    }

    internal fun addRelation(relation: IRERelation)
    {
        relations.add(relation)
    }

    companion object
    {
        // Returns the payloads in creation order, or an empty list when no resource survives
        // filtering. A resource can be added to several payloads when its children sit in
        // different ones.
        suspend internal fun createRelationsPayload(cmdbSyncConfiguration: CmdbSyncConfiguration, tree: CmdbSyncTree, vROpsResourcesByUuid: Map<String, VROpsResource>, parentToChildrenMapping: Map<String, Set<String>>, discoveryOptions: DiscoveryOptions, logger: SimpleLogger?): List<IREPayload>
        {
            val payloads  = mutableListOf<IREPayload>()
            val filteredResourcesByUuid = filterResources(tree, cmdbSyncConfiguration, vROpsResourcesByUuid, parentToChildrenMapping, discoveryOptions, logger)
            val filteredResourcesByType = filteredResourcesByUuid.values.groupBy { it.type }
            // Orders the type groups by the position of their type in tree.syncClasses. sortedBy
            // is stable, and a type not in that list gets index -1 and sorts first.
            val resourcesInSyncClassOrder = filteredResourcesByType.entries.sortedBy { (key, _ ) -> tree.syncClasses.map { it.resourceType.vROps }.indexOf(key) }
            // A resource with no entry here is skipped entirely in the loop below. Each entry is a
            // list of DependentRelationshipInfo whose parents and children are added to the same
            // payload as the resource.
            val resourceDependenciesByUuid = getDependenciesByUuid(filteredResourcesByUuid, tree, filteredResourcesByType, parentToChildrenMapping)

            resourcesInSyncClassOrder.forEach { (vROpsResourceType, resources) ->
                tree.syncClassesByVROpsType[vROpsResourceType]?.let { syncClass ->
                    resources.forEach resourceLoop@{ vROpsResource ->
                        val dependentResourcesForSyncClass = resourceDependenciesByUuid[vROpsResource.uuid] ?: return@resourceLoop

                        // Children come from the filtered set, so a dropped child gets no
                        // relation. Children already named in the resource's dependency list are
                        // left out here because their relations are added with that list.
                        val otherChildren = parentToChildrenMapping[vROpsResource.uuid]
                            ?.mapNotNull { filteredResourcesByUuid[it] }
                            ?.filter { it !in dependentResourcesForSyncClass.map{it.child} }
                            ?: listOf()

                        val childrenToAddToNewPayload = mutableListOf<VROpsResource>()

                        otherChildren.forEach { child ->
                            val relationshipTypes = syncClass.getChildRelationshipsToClass(tree, child.type)
                            // Each child goes one of three ways. It is queued when no payload
                            // holds it; only relations are added when a payload already holds
                            // both; otherwise the parent joins a payload that holds the child and
                            // has room.
                            val payloadsWithChild = payloads.filter { it.uuidToIndex.containsKey(child.uuid) }
                            when
                            {
                                payloadsWithChild.isEmpty() -> childrenToAddToNewPayload.add(child)
                                else ->
                                {
                                    val payloadsWithChildAndParent = payloadsWithChild.filter { it.uuidToIndex.containsKey(vROpsResource.uuid) }
                                    when
                                    {
                                        payloadsWithChildAndParent.isNotEmpty() ->
                                        {
                                            addRelationToPayloadWithExistingItems(
                                            payloadsWithChildAndParent,
                                            vROpsResource,
                                            relationshipTypes,
                                            child
                                            )
                                        }
                                        else ->
                                        {
                                            // Room is checked against this resource's dependency
                                            // list only; the child's dependency list is passed as
                                            // empty.
                                            val usablePayloads = filterToPayloadsWithAvailableSpace(payloadsWithChild, dependentResourcesForSyncClass, listOf())
                                            when
                                            {
                                                usablePayloads.isEmpty() -> childrenToAddToNewPayload.add(child)
                                                else ->
                                                {
                                                    addItemAndRelationshipToChildPayload(
                                                        usablePayloads,
                                                        vROpsResource,
                                                        child,
                                                        dependentResourcesForSyncClass,
                                                        tree.discoverySettings?.discoveryClass?.discoveryRelation,
                                                        discoveryOptions.discoveryMapping,
                                                        tree,
                                                        syncClass,
                                                        tree.syncClassesByVROpsType,
                                                        cmdbSyncConfiguration,
                                                        relationshipTypes
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        childrenToAddToNewPayload.forEach { childResource ->
                            val childSyncClass = tree.syncClassesByVROpsType[childResource.type]!!
                            val relationshipTypes = syncClass.getChildRelationshipsToClass(tree, childResource.type)
                            // A child with no dependency entry ends processing of the whole
                            // current resource: the remaining queued children and the placement
                            // fallback below are skipped for it.
                            val dependentRelationsForChild = resourceDependenciesByUuid[childResource.uuid] ?: return@resourceLoop
                            // Room is reserved for both the parent's and the child's dependencies,
                            // so the whole group is checked against one payload.
                            val selectedPayload = selectAvailablePayloadWithLeastSpace(payloads, dependentResourcesForSyncClass, dependentRelationsForChild)
                            // The resource is added before its discovery relation because that
                            // helper reads its index from uuidToIndex with !!. The same order
                            // applies to the child.
                            val parentIndex = selectedPayload.addItemIfNewAndGetIndex(vROpsResource, syncClass, cmdbSyncConfiguration)
                            addDiscoveryResourceAndRelationIfApplicable(
                                selectedPayload,
                                vROpsResource,
                                discoveryOptions.discoveryMapping,
                                tree.discoverySettings?.discoveryClass?.discoveryRelation
                            )
                            val childIndex = selectedPayload.addItemIfNewAndGetIndex(childResource, childSyncClass, cmdbSyncConfiguration)
                            addDiscoveryResourceAndRelationIfApplicable(
                                selectedPayload,
                                childResource,
                                discoveryOptions.discoveryMapping,
                                tree.discoverySettings?.discoveryClass?.discoveryRelation
                            )
                            when(parentIndex != null && childIndex !=null) {
                                false -> {} //Do Nothing
                                true ->
                                {
                                    // One relation is added per configured relationship type, so a
                                    // parent–child pair can carry several relations of different
                                    // types.
                                    relationshipTypes.forEach { relationType -> selectedPayload.addRelation(IRERelation(parentIndex, childIndex, relationType.relationshipType)) }
                                    addDependentRelationshipsToPayload(selectedPayload, tree, discoveryOptions.discoveryMapping, dependentResourcesForSyncClass, tree.syncClassesByVROpsType, cmdbSyncConfiguration )
                                    addDependentRelationshipsToPayload(selectedPayload, tree, discoveryOptions.discoveryMapping, dependentRelationsForChild, tree.syncClassesByVROpsType, cmdbSyncConfiguration)
                                }
                            }
                        }

                        // Places a resource that no step above put into any payload, such as one
                        // with no other children, into a payload together with its dependencies.
                        val anyPayloadHasResource = payloads.any { vROpsResource.uuid in it.uuidToIndex.keys }
                        if(!anyPayloadHasResource)
                        {
                            val selectedPayload = selectAvailablePayloadWithLeastSpace(payloads, dependentResourcesForSyncClass, listOf())
                            selectedPayload.addItemIfNewAndGetIndex(vROpsResource, syncClass, cmdbSyncConfiguration)
                            addDiscoveryResourceAndRelationIfApplicable(
                                selectedPayload,
                                vROpsResource,
                                discoveryOptions.discoveryMapping,
                                tree.discoverySettings?.discoveryClass?.discoveryRelation
                            )
                            addDependentRelationshipsToPayload(selectedPayload, tree, discoveryOptions.discoveryMapping, dependentResourcesForSyncClass, tree.syncClassesByVROpsType, cmdbSyncConfiguration)
                        }
                    }
                }
            }

            return payloads
        }

        // Keeps a payload when its uuid count, plus the distinct not-yet-present uuids from both
        // dependency lists, plus 2 reserved for a parent and child, stays within MAX_PAYLOAD_SIZE.
        // The 2 is reserved even when both are already present.
        private fun filterToPayloadsWithAvailableSpace(payloads: List<IREPayload>, dependentResourcesForSyncClass: List<DependentRelationshipInfo>, dependentRelationsForChild: List<DependentRelationshipInfo>): List<IREPayload>
        {
            return payloads.filter { payload ->
                val uuids = payload.uuidToIndex.keys
                val extraUuids = mutableSetOf<String>()

                dependentResourcesForSyncClass.forEach {
                    if (it.parent.uuid !in uuids) extraUuids.add(it.parent.uuid)
                    if (it.child.uuid !in uuids) extraUuids.add(it.child.uuid)
                }
                dependentRelationsForChild.forEach {
                    if (it.parent.uuid !in uuids) extraUuids.add(it.parent.uuid)
                    if (it.child.uuid !in uuids) extraUuids.add(it.child.uuid)
                }

                // Example: 990 uuids and 7 new dependency uuids give 990 + 7 + 2 = 999, so the
                // payload is kept; 9 new ones give 1001, so it is dropped.
                uuids.size + extraUuids.size + 2 <= MAX_PAYLOAD_SIZE
            }
        }

        // Among payloads with room, picks the one already holding the most uuids from the parent's
        // dependency list, so the fewest of those items must be added. When none has room, it
        // creates a new payload.
        private fun selectAvailablePayloadWithLeastSpace(payloads: MutableList<IREPayload>, dependentResourcesForSyncClass: List<DependentRelationshipInfo>, dependentRelationsForChild: List<DependentRelationshipInfo>) : IREPayload
        {
            val filteredPayloads = filterToPayloadsWithAvailableSpace(payloads, dependentResourcesForSyncClass, dependentRelationsForChild)

            val payloadWithLeastNewItemsNeeded = filteredPayloads.maxByOrNull {
                // Counts each parent and child uuid of every dependency entry, repeats included.
                // The child's list affects only the room check, and ties go to the first payload
                // in list order.
                dependentResourcesForSyncClass.flatMap { listOf(it.parent.uuid, it.child.uuid) }.count { uuid -> uuid in it.uuidToIndex.keys }
            }

            // The new payload is appended to the caller's list, so later resources can find and
            // reuse it.
            return  payloadWithLeastNewItemsNeeded ?: IREPayload().also { payloads.add(it) }
        }

        private fun addItemAndRelationshipToChildPayload(payloads: List<IREPayload>, vROpsResource: VROpsResource, child: VROpsResource, dependentResourcesForSyncClass: List<DependentRelationshipInfo>, discoveryRelationDefinition: DiscoveryRelation?, discoveryMapping: Map<VROpsResource, IREItem>, syncTree: CmdbSyncTree, syncClass: AbstractCmdbCiSyncClass, syncClassesByType: Map<VROpsResourceType, AbstractCmdbCiSyncClass>, cmdbSyncConfiguration: CmdbSyncConfiguration, relationshipTypes: List<AbstractCmdbRelationship>)
        {
            // Picks the payload with the most items, the first one on a tie. The !! needs a
            // non-empty list, which the caller checks.
            val selectedPayload = payloads.maxByOrNull { it.items.size }!!
            selectedPayload.addItemIfNewAndGetIndex(vROpsResource, syncClass, cmdbSyncConfiguration)
            addDiscoveryResourceAndRelationIfApplicable(
                selectedPayload,
                vROpsResource,
                discoveryMapping,
                discoveryRelationDefinition
            )
            // Both lookups hold: the resource was just added, and every payload passed in already
            // contains the child.
            relationshipTypes.forEach { relationType ->
                selectedPayload.addRelation(
                    IRERelation(
                        selectedPayload.uuidToIndex[vROpsResource.uuid]!!,
                        selectedPayload.uuidToIndex[child.uuid]!!,
                        relationType.relationshipType
                    )
                )
            }
            addDependentRelationshipsToPayload(selectedPayload, syncTree, discoveryMapping, dependentResourcesForSyncClass, syncClassesByType, cmdbSyncConfiguration)
        }

        // Adds the resource's discovery item, if discoveryMapping has one, and links it to the
        // resource. The resource must already be in the payload, and discoveryRelationDefinition
        // must be non-null whenever a mapping exists, or the !! fails.
        private fun addDiscoveryResourceAndRelationIfApplicable(payload: IREPayload, vROpsResource: VROpsResource, discoveryMapping: Map<VROpsResource, IREItem>, discoveryRelationDefinition: DiscoveryRelation?)
        {
            discoveryMapping[vROpsResource]?.let { discoveryRelationItem ->
                val discoveryIndex = payload.addItemIfNewAndGetIndex(discoveryRelationItem)
                val relation = IRERelation(
                    parent = if(discoveryRelationDefinition!!.discoveryResourceIsParent) discoveryIndex else payload.uuidToIndex[vROpsResource.uuid]!!,
                    child = if(discoveryRelationDefinition.discoveryResourceIsParent) payload.uuidToIndex[vROpsResource.uuid]!! else discoveryIndex,
                    type = discoveryRelationDefinition.relationshipType.stringRepresentation
                )
                payload.addRelation(relation)
            }
        }

        // Adds both ends of each dependency entry with their discovery items, plus one relation of
        // the entry's own type between them. Items already present keep their index, and both ends
        // need a sync class for their type.
        private fun addDependentRelationshipsToPayload(payload: IREPayload, tree: CmdbSyncTree, discoveryMapping: Map<VROpsResource, IREItem>, dependentResourcesForSyncClass: List<DependentRelationshipInfo>, syncClassesByType: Map<VROpsResourceType, AbstractCmdbCiSyncClass>, cmdbSyncConfiguration: CmdbSyncConfiguration)
        {
            dependentResourcesForSyncClass.forEach { dependentRelationshipInfo ->
                val parentIndex = payload.addItemIfNewAndGetIndex(dependentRelationshipInfo.parent, syncClassesByType[dependentRelationshipInfo.parent.type]!!, cmdbSyncConfiguration)
                addDiscoveryResourceAndRelationIfApplicable(
                    payload,
                    dependentRelationshipInfo.parent,
                    discoveryMapping,
                    tree.discoverySettings?.discoveryClass?.discoveryRelation
                )
                val childIndex = payload.addItemIfNewAndGetIndex(dependentRelationshipInfo.child, syncClassesByType[dependentRelationshipInfo.child.type]!!, cmdbSyncConfiguration)
                addDiscoveryResourceAndRelationIfApplicable(
                    payload,
                    dependentRelationshipInfo.child,
                    discoveryMapping,
                    tree.discoverySettings?.discoveryClass?.discoveryRelation
                )
                when(parentIndex != null && childIndex !=null) {
                    false -> {} //Do Nothing
                    true -> payload.addRelation(IRERelation(parentIndex, childIndex, dependentRelationshipInfo.relationshipType))
                }
            }
        }

        private fun addRelationToPayloadWithExistingItems(payloads: List<IREPayload>, vROpsResource: VROpsResource, relationshipTypes: List<AbstractCmdbRelationship>, child: VROpsResource)
        {
            // The caller passes only payloads that hold both resources, so first finds one, and
            // the relations go into that single payload.
            val payload = payloads.first { it.uuidToIndex.containsKey(vROpsResource.uuid) && it.uuidToIndex.containsKey(child.uuid) }
            relationshipTypes.forEach { relationType ->
                payload.addRelation(IRERelation(payload.uuidToIndex[vROpsResource.uuid]!!, payload.uuidToIndex[child.uuid]!!, relationType.relationshipType))
            }
        }

        // Drops resources that cannot be synced, then repeats on the survivors until a pass drops
        // nothing, since removing one resource can leave another without a required parent or
        // child. Every check in a pass looks at that pass's input map, not at what the same pass
        // has already dropped.
        private fun filterResources(tree: CmdbSyncTree, cmdbSyncConfiguration: CmdbSyncConfiguration, vROpsResourcesByUuid: Map<String, VROpsResource>, parentToChildrenMapping: Map<String, Set<String>>, discoveryOptions: DiscoveryOptions, logger: SimpleLogger?): Map<String, VROpsResource>
        {
            val updatedResourcesByUuid = vROpsResourcesByUuid.mapNotNull { (resourceUuid, resource) ->
                val syncClass = tree.syncClassesByVROpsType[resource.type] ?: run {
                    logger?.debug("Could not find sync class for ${resource.logResource()} in tree ${tree.treeName}.")
                    return@mapNotNull null
                }

                // When discovery is in use, a resource of the discovery relation's related CI
                // class type is kept only if discoveryMapping has an entry for it.
                if(discoveryOptions.discoveryInUse && tree.getCiClassByIdentifier(tree.discoverySettings!!.discoveryClass.discoveryRelation.relatedCiClassIdentifier).resourceType.vROps == resource.type && !discoveryOptions.discoveryMapping.containsKey(resource)) {
                    logger?.warn("Discovery is required, but the discovery resource could not be found. Resource ${resource.logResource()} could not be synced.")
                    return@mapNotNull null
                }

                // Every CMDB identifier column needs a non-blank value on the resource, or the
                // resource is dropped.
                syncClass.columns.filter { it.isCmdbIdentifier }.forEach { idColumn ->
                    val fieldKey = idColumn.vropsFieldCondition.invoke(cmdbSyncConfiguration)
                    // return@mapNotNull leaves the whole resource, not just this column loop, so
                    // the first failing identifier ends its checks.
                    if(resource.getFieldForResourceMatchType(idColumn.vropsDataType, fieldKey)?.stringValue.isNullOrBlank()) {
                        logger?.warn("Could not find required CMDB Identifier for resource ${resource.logResource()}. Cannot sync it to the CMDB.")
                        return@mapNotNull null
                    }
                }

                val children = parentToChildrenMapping[resourceUuid].orEmpty()
                syncClass.relationships.filter { it.dependentIdentifierForParent }.forEach { dependentRelationship ->
                    val childCiClass = tree.getCiClassByIdentifier(dependentRelationship.childClassIdentifier)
                    // A dependent-for-parent relationship needs at least one child of that
                    // relationship's CI class type that is still in this pass's input.
                    if(children.none { vROpsResourcesByUuid[it]?.type == childCiClass.resourceType.vROps}) {
                        logger?.warn("Could not find dependent parent relationship $dependentRelationship for resource ${resource.logResource()}. Cannot sync it to the CMDB.")
                        return@mapNotNull null
                    }
                }

                // For each sync class listed as a dependent parent of this class, the resource
                // must be a child of at least one resource of that parent type still in this
                // pass's input.
                tree.dependentParentRelationshipPerSyncClass[syncClass]?.forEach { parentSyncClass ->
                    val dependantRelations = parentSyncClass.relationships.filter { it.dependentIdentifierForChild && tree.getCiClassByIdentifier(it.childClassIdentifier).resourceType.vROps == resource.type }
                    val potentialParentUuids = vROpsResourcesByUuid.filterValues { it.type == parentSyncClass.resourceType.vROps }.keys
                    dependantRelations.forEach { dependentRelationship ->
                        if(potentialParentUuids.none { parentToChildrenMapping[it]?.contains(resourceUuid) == true })
                        {
                            logger?.warn("Could not find dependent child relationship $dependentRelationship for resource ${resource.logResource()} to type ${parentSyncClass.resourceType.serviceNow.cmdbCiClass}. Cannot sync it to the CMDB.")
                            return@mapNotNull null
                        }
                    }
                }

                resourceUuid to resource
            }.toMap()

            // Equal sizes mean nothing was dropped, since mapNotNull only removes. Example: B is
            // dropped in pass 1 for a blank identifier; A, which needs B as its dependent child,
            // is dropped in pass 2; pass 3 drops nothing and returns its input.
            return when(updatedResourcesByUuid.size == vROpsResourcesByUuid.size)
            {
                true -> vROpsResourcesByUuid //no differences
                false -> filterResources(tree, cmdbSyncConfiguration, updatedResourcesByUuid, parentToChildrenMapping, discoveryOptions, logger) //recursively call to continue to filter out orphaned resources
            }
        }
    }
}
