/*
 * Links vROps resources to CMDB cloud service account items for the tree's discovery class, for
 * identification and reconciliation. The ServiceNow records for the class's datacenter type are
 * fetched first and keyed by discovery URL. Then the discovery resources and any missing vROps
 * properties are loaded. Each discovery resource is matched by host to an existing item, or a new
 * item is built. The resulting items are then fanned out to the related resources. The one mutable
 * URL-to-item map is shared by the whole loop, so items created earlier are reused by later
 * resources.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.associatePropertiesToUuids
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbDiscoveryClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryFieldType
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.VMwareDiscoveryClass
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.safelyDigForString
import com.garterel.domainsplice.httpclients.HasValue
import com.garterel.domainsplice.httpclients.Query
import com.garterel.domainsplice.httpclients.RequestParameter
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.ServiceNowColumn
import com.garterel.domainsplice.model.vrops.VROpsProperty
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.getVROpsResources
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Returns an empty map when the tree has no discovery class or no filtered resources exist for the
 * related CI class. Otherwise each related resource maps to the account item of the discovery
 * resource it relates to.
 */
internal suspend fun getDiscoveryMapping(
    tree: CmdbSyncTree,
    retrievalResult: CmdbSyncResourceRetrievalResult,
    serviceNowClient: ServiceNowClient,
    vROpsClient: VROpsClient,
    logger: SimpleLogger?
): Map<VROpsResource, IREItem> {
    val discoveryClass = tree.discoverySettings?.discoveryClass ?: return emptyMap()
    val resourcesRelatedToDiscovery = retrievalResult.filteredVROpsResourcesByCiClassIdentifier[discoveryClass.discoveryRelation.relatedCiClassIdentifier] ?: return emptyMap()
    // Built before the loop because addAndReturnNewItem writes new items into this map, which
    // deduplicates accounts across resources. It throws if two ServiceNow records share one URL.
    val cloudServiceAccountItemsByUrlMap = createCloudServiceAccountToUrlMapping(discoveryClass, serviceNowClient)

    // Uses already retrieved unfiltered resources of this type when present, and queries vROps
    // only as a fallback.
    val discoveryResources = retrievalResult.unfilteredVROpsResourcesByType[discoveryClass.vROpsResourceType] ?: vROpsClient.getResources(discoveryClass.vROpsResourceType).getVROpsResources(logger)

    // Keyed by resource uuid; resources with no fetched properties fall back to an empty list
    // below.
    val resourceToProperties = getDiscoveryProperties(vROpsClient, discoveryClass, discoveryResources, logger)

    val discoveryResourceToItem = discoveryResources.mapNotNull { resource ->
        resource.addExistingProperties(resourceToProperties[resource.uuid] ?: emptyList())
        val acceptableHostValues = discoveryClass.discoveryUrl.getAcceptableHostValues(resource, logger)
        // A new item is stored in the shared URL map, so later resources with the same host reuse
        // it instead of creating duplicates. If no item matches and the host set is empty, the
        // resource is skipped.
        val item = getMatchingItemForAcceptableHosts(acceptableHostValues, cloudServiceAccountItemsByUrlMap, discoveryClass)
            ?: addAndReturnNewItem(cloudServiceAccountItemsByUrlMap, resource, discoveryClass, acceptableHostValues.firstOrNull() ?: return@mapNotNull null)
            ?: return@mapNotNull null
        resource to item
    }.toMap()

    return mapDiscoveryItemsToRelatedResources(discoveryResourceToItem, discoveryClass, resourcesRelatedToDiscovery, vROpsClient)
}

/**
 * Converts each acceptable host to a URL and looks it up in the account map. An empty host set or
 * no hits gives null, so the caller may create a new item.
 */
private fun getMatchingItemForAcceptableHosts(
    acceptableHostValues: Set<String>,
    cloudServiceAccountItemsByUrlMap: Map<String, IREItem>,
    discoveryClass: AbstractCmdbDiscoveryClass
): IREItem? {
    val items = acceptableHostValues
        .mapNotNull { cloudServiceAccountItemsByUrlMap[discoveryClass.discoveryUrl.toUrl(it)] }
        .toSet()
    // Several hosts may resolve to the same item, which the set collapses. Two distinct items mean
    // one endpoint is registered under different URLs, e.g. hosts {a, b} hitting separate records,
    // and that is rejected.
    if (items.size > 1) {
        throw Exception("The following URLs in Cloud Service Accounts represent the same resource: ${items.map { item -> item.values.firstOrNull { it.key == discoveryClass.discoveryUrl.cmdbColumn } }.map { it?.value }}. A single Cloud Service Account representing an endpoint is required.")
    }
    return items.firstOrNull()
}

/**
 * Each discovery resource's item is copied onto every resource that the class's relation
 * determination links to it. Because toMap keeps the last pair per key, a resource related to two
 * discovery resources ends up with the later item.
 */
private fun mapDiscoveryItemsToRelatedResources(
    discoveryResourceToItem: Map<VROpsResource, IREItem>,
    discoveryClass: AbstractCmdbDiscoveryClass,
    resourcesRelatedToDiscovery: List<VROpsResource>,
    vROpsClient: VROpsClient
): Map<VROpsResource, IREItem> {
    val pairs = ArrayList<Pair<VROpsResource, IREItem>>()
    discoveryResourceToItem.forEach { (discoveryResource, item) ->
        val relatedResources =
            discoveryClass.discoveryRelation.relationDetermination.invoke(discoveryResource, resourcesRelatedToDiscovery, vROpsClient)
        pairs.addAll( relatedResources.map { it to item })
    }
    return pairs.toMap()
}

/**
 * Returns null, and stores nothing, when either the account id or the object id cannot be read
 * from the resource. Only complete items enter the shared map.
 */
private fun addAndReturnNewItem(
    cloudServiceAccountItemsByUrlMap: MutableMap<String, IREItem>,
    resource: VROpsResource,
    discoveryClass: AbstractCmdbDiscoveryClass,
    defaultHost: String
): IREItem? {
    val accountId =
        resource.getFieldForResourceMatchType(discoveryClass.accountId.vropsDataType.dataType, discoveryClass.accountId.vropsField)
            ?: return null
    val objectId =
        resource.getFieldForResourceMatchType(discoveryClass.objectId.vropsDataType.dataType, discoveryClass.objectId.vropsField)
            ?: return null
    // The map key is the URL built from the first acceptable host, so a later resource whose hosts
    // include that value finds this item.
    val url = discoveryClass.discoveryUrl.toUrl(defaultHost)
    val cmdbCiClass = discoveryClass.resourceType.cmdbCiClass
    // Unlike parsed records, a new item has no sys_id column, and its name is the host rather than
    // a CMDB value.
    val columns = listOf(
        ServiceNowColumn(VMwareDiscoveryClass.objectId.cmdbColumn, objectId.stringValue),
        ServiceNowColumn(VMwareDiscoveryClass.accountId.cmdbColumn, accountId.stringValue),
        ServiceNowColumn(VMwareDiscoveryClass.discoveryUrl.cmdbColumn, url),
        ServiceNowColumn("datacenter_type", discoveryClass.datacenterType),
        ServiceNowColumn("name", defaultHost)
    )
    return IREItem(cmdbCiClass, columns).also {
        cloudServiceAccountItemsByUrlMap[url] = it
    }
}

/**
 * Collects only the URL, object id and account id fields whose source type is PROPERTY. A property
 * is skipped when any single resource already holds it.
 */
private suspend fun getDiscoveryProperties(
    vROpsClient: VROpsClient,
    discoveryClass: AbstractCmdbDiscoveryClass,
    discoveryResources: List<VROpsResource>,
    logger: SimpleLogger?
): Map<String, List<VROpsProperty>> {
    val propsToRetrieve = listOfNotNull(
        if (discoveryClass.discoveryUrl.vropsDataType == DiscoveryFieldType.PROPERTY) discoveryClass.discoveryUrl.hostField else null,
        if (discoveryClass.objectId.vropsDataType == DiscoveryFieldType.PROPERTY) discoveryClass.objectId.vropsField else null,
        if (discoveryClass.accountId.vropsDataType == DiscoveryFieldType.PROPERTY) discoveryClass.accountId.vropsField else null,
    ).filterNot { prop -> discoveryResources.any { resource -> resource.existingProperties.containsKey(prop) } }

    // If nothing is left to fetch, no vROps request is made and the result is an empty map.
    val node =
        if (propsToRetrieve.isEmpty()) {
            null
        } else {
            vROpsClient.getPropertiesForResources(
                discoveryResources,
                propsToRetrieve
            )
        }
    return node?.let { node.associatePropertiesToUuids(logger) } ?: emptyMap()
}

private suspend fun createCloudServiceAccountToUrlMapping(discoveryClass: AbstractCmdbDiscoveryClass, serviceNowClient: ServiceNowClient): MutableMap<String, IREItem> {
    val requestParameters = createDiscoveryCiParams(discoveryClass)
    val cloudServiceAccountResult =
        serviceNowClient.getCIsForClass(discoveryClass.resourceType, requestParameters)
    val cloudServiceAccountItemsByUrl = parseCloudServiceAccountItems(cloudServiceAccountResult, discoveryClass)
    // Must run before toMap, which would otherwise silently keep the last item for a duplicated
    // URL.
    validateCloudServiceAccountDuplication(cloudServiceAccountItemsByUrl)
    // Copied into a mutable map so new items can be added during the mapping loop.
    return cloudServiceAccountItemsByUrl.toMap().toMutableMap()
}

private fun validateCloudServiceAccountDuplication(cloudServiceAccountItemsByUrl: List<Pair<String, IREItem>>) {
    val duplicates = cloudServiceAccountItemsByUrl.groupBy { it.first }.filter { it.value.size > 1 }.map { it.key }
    if (duplicates.isNotEmpty()) {
        throw Exception("The following URLs are associated with multiple Cloud Service Accounts: $duplicates. This is not supported by this Management Pack since we cannot determine which should have a relationship to our resources.")
    }
}

/**
 * Reads the "result" array of the ServiceNow response. Any record lacking one of the five
 * requested columns is dropped rather than failing the whole parse.
 */
private fun parseCloudServiceAccountItems(
    node: ObjectNode,
    discoveryClass: AbstractCmdbDiscoveryClass
): List<Pair<String, IREItem>> {
    val root = node.asDocumentRoot()

    val results = root.dig("result").asJsonArray()

    return results.mapNotNull { result ->
        val obj = result.asJsonObject()

        val objectId = obj.safelyDigForString(listOf(VMwareDiscoveryClass.objectId.cmdbColumn), null) ?: return@mapNotNull null
        val accountId = obj.safelyDigForString(listOf(VMwareDiscoveryClass.accountId.cmdbColumn), null) ?: return@mapNotNull null
        val url = obj.safelyDigForString(listOf(VMwareDiscoveryClass.discoveryUrl.cmdbColumn), null) ?: return@mapNotNull null
        val sysId = obj.safelyDigForString(listOf("sys_id"), null) ?: return@mapNotNull null
        val name = obj.safelyDigForString(listOf("name"), null) ?: return@mapNotNull null
        val cmdbCiClass = discoveryClass.resourceType.cmdbCiClass
        val columns = listOf(
            ServiceNowColumn(VMwareDiscoveryClass.objectId.cmdbColumn, objectId),
            ServiceNowColumn(VMwareDiscoveryClass.accountId.cmdbColumn, accountId),
            ServiceNowColumn(VMwareDiscoveryClass.discoveryUrl.cmdbColumn, url),
            ServiceNowColumn("datacenter_type", discoveryClass.datacenterType),
            ServiceNowColumn("sys_id", sysId),
            ServiceNowColumn("name", name)
        )
        // Returned as pairs, not a map, so duplicate URLs are still visible to the validation
        // step.
        url to IREItem(cmdbCiClass, columns)
    }
}

/**
 * Asks only for records of the class's datacenter type. The returned fields are exactly the
 * columns that parseCloudServiceAccountItems requires.
 */
private fun createDiscoveryCiParams(discoveryClass: AbstractCmdbDiscoveryClass): List<RequestParameter> {
    val filterQuery = Query().also {
        it.add(HasValue("datacenter_type", discoveryClass.datacenterType))
    }

    val returnedFields = ReturnedFields().also {
        it.add(VMwareDiscoveryClass.discoveryUrl.cmdbColumn)
        it.add("sys_id")
        it.add(VMwareDiscoveryClass.objectId.cmdbColumn)
        it.add(VMwareDiscoveryClass.accountId.cmdbColumn)
        it.add("name")
    }

    return listOf(filterQuery, returnedFields)
}
