package com.garterel.domainsplice.collection

import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.CmdbSyncMode
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.model.MatchedResource
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.VROpsStatusState
import com.vmware.vrops.logging.AdapterLoggerFactory

/**
 * Class that holds the resource retrieval results of a CMDB Sync.
 * @property configuration CmdbSyncConfiguration which was used to retrieve these resources.
 * @property unfilteredVROpsResourcesByType Map of all retrieved resources from vRealize Operations by [VROpsResourceType].
 * @property serviceNowResourcesByType Map of all retrieved resources from ServiceNow by [ServiceNowResourceType].
 */
data class CmdbSyncResourceRetrievalResult internal constructor(
        val configuration: CmdbSyncConfiguration,
        val unfilteredVROpsResourcesByType: Map<VROpsResourceType, List<VROpsResource>>,
        val serviceNowResourcesByType: Map<ServiceNowResourceType, List<ServiceNowResource>>
        ) {

    /**
     * The index spans all ServiceNow types. If a sysId appears more than once, the last CI wins.
     */
    internal val serviceNowCisBySysId = serviceNowResourcesByType.values.flatten().associateBy { it.sysId }

    /**
     * The index covers all unfiltered vROps resources, keyed by uuid. For a duplicate uuid, the
     * last resource wins.
     */
    internal val vROpsResourcesById = unfilteredVROpsResourcesByType.values.flatten().associateBy { it.uuid }

    /**
     * Map of [MatchedResources] by sync class identifier. You can use this map to verify that the resources
     * retrieved from vRealize Operations and ServiceNow match up correctly. This class will provide vRealize Operations
     * resources with their matching ServiceNow resources.
     */
    internal lateinit var matchedResourcesBySyncClassIdentifier : Map<String, MatchedResources>

    /**
     * The list of vRealize Operations resources to sync.
     * This map is keyed by sync class identifier and provides the filtered list of all
     * the resources to be synced in vRealize Operations and ServiceNow.
     *  This list of resources are also used to sync to ServiceNow as well.
     */
    internal lateinit var filteredVROpsResourcesByCiClassIdentifier : Map<String, List<VROpsResource>>

    /**
     * Initialize this results class. Matches the vRealize Operations resources with the ServiceNow resources and
     * then filters the vRealize Operations resources to sync.
     */
    internal fun initialize(sysIdsToDelete: Map<String, List<String>>, loggerFactory: AdapterLoggerFactory?) {
        // This must run before the next line, because filterResourcesByCiClass reads
        // matchedResourcesBySyncClassIdentifier, and reading that lateinit property before it is
        // assigned throws UninitializedPropertyAccessException.
        matchedResourcesBySyncClassIdentifier = matchResourcesForCmdbSync(sysIdsToDelete, loggerFactory)
        filteredVROpsResourcesByCiClassIdentifier = filterResourcesByCiClass(loggerFactory)
    }

    /**
     * Get a list of all the vRealize Operations resources, filtered by all resource name filters and optional
     * resource filters.
     */
    private fun filterResourcesByCiClass(loggerFactory: AdapterLoggerFactory?) : Map<String, List<VROpsResource>> {

        val logger = makeLogger(loggerFactory, "filterResourcesByCiClass")
        val syncClassesByType = configuration.syncClassesByVROpsType

        // If two entries produce the same class identifier, toMap keeps the later list.
        return unfilteredVROpsResourcesByType
                .flatMap { (vROpsType, vROpsResources) ->
                    syncClassesByType[vROpsType]?.mapNotNull { cmdbCiClassToSync ->
                        val nameFilter = configuration.nameFilter[cmdbCiClassToSync.classIdentifier]
                        val filteredResources = vROpsResources.filter { resource ->
                            if(configuration.syncMode == CmdbSyncMode.POPULATE_AND_DELETE_WHEN_NOT_EXISTING && !resource.exists()){
                                //do not continue if the resource doesn't exist
                                logger.info("Resource ${resource.logResource()} does not exist. Filtering it out.")
                                return@filter false
                            }
                            val resourceStateValues = resource.states.map { it.resourceState }.toSet()
                            // A resource is dropped only when NONE is its only state. The set
                            // {NONE, another state} is kept, and so is a resource with no states
                            // at all, whose set is empty.
                            if(resourceStateValues.size == 1 && resourceStateValues.contains(VROpsStatusState.State.NONE)){
                                logger.info("Removing ${resource.logResource()} because status state is NONE.")
                                return@filter false
                            }

                            // A sync class with no matches gets an empty MatchedResources here
                            // instead of null. Only an explicit false from resourceFilter excludes
                            // the resource.
                            if(cmdbCiClassToSync.resourceFilter(resource, matchedResourcesBySyncClassIdentifier[cmdbCiClassToSync.classIdentifier] ?: MatchedResources(emptyList())) == false) return@filter false
                            // A null or blank filter disables name filtering. matches() needs the
                            // whole name to match, so the filter "test.*" excludes "test-vm" but
                            // not "my-test".
                            if(!nameFilter.isNullOrBlank()) {
                                // resources whose name matches the name filter are excluded
                                return@filter !nameFilter.toRegex().matches(resource.name)
                            }
                            else return@filter true
                        }
                        // Classes with no surviving resources are omitted, so every value in the
                        // result is a non-empty list.
                        if(filteredResources.isEmpty()) return@mapNotNull null
                        cmdbCiClassToSync.classIdentifier to  filteredResources
                    } ?: emptyList()
                }.toMap()
    }

    /**
     * Estimate which VROps and ServiceNow Resources match up. Using this information will enable this class to
     * sync resource relationships.
     */
    private fun matchResourcesForCmdbSync(sysIdsToDelete: Map<String, List<String>>,
                                          loggerFactory: AdapterLoggerFactory?): Map<String, MatchedResources> {
        val logger = makeLogger(loggerFactory, "matchResourcesForCmdbSync")

        // Sync classes from all enabled trees are combined. A class identifier that appears in
        // several trees keeps its last result.
        return configuration.enabledTrees
                .flatMap { it.syncClasses }
                .mapNotNull { syncClass ->
                    val idsToDeleteForSyncClass = sysIdsToDelete[syncClass.classIdentifier] ?: listOf()

                    // CIs marked for deletion are excluded before matching, so they never pair
                    // with a vROps resource. If the class's ServiceNow type was not retrieved, the
                    // class is left out entirely.
                    val cisForClass = serviceNowResourcesByType[syncClass.resourceType.serviceNow]
                            ?.filterNot{ idsToDeleteForSyncClass.contains(it.sysId) }
                            ?: return@mapNotNull null

                    val servicenowResourceMatchIds =cisForClass
                            .mapNotNull { serviceNowResource ->
                                val matchId = serviceNowResource.getServiceNowVROpsMatchId(syncClass) ?: return@mapNotNull null
                                matchId to serviceNowResource
                            }
                            .groupBy ( { it.first }, { it.second } ) //prevent duplicate match ids

                    val serviceNowCisByIdentifier = servicenowResourceMatchIds
                            .mapNotNull resourceMatch@ { mapEntry ->
                                val matchId = mapEntry.key
                                val resourceList = mapEntry.value

                                when{
                                    resourceList.isEmpty() -> {
                                        return@resourceMatch null
                                    }
                                    resourceList.size == 1 -> {
                                         return@resourceMatch matchId to resourceList.first()
                                    }
                                    //multiple matches on this id. Attempt to determine which match to use.
                                    // if none of them match, log and do nothing
                                    // if only one does, use it
                                    // if more than one do, then do nothing.
                                    else -> {
                                        // When several CIs share a match id, the only tie-breaker
                                        // is whether ManagedCisFile lists the CI as managed.
                                        // Exactly one managed CI is needed for a match.
                                        val managedServiceNowResources = resourceList.filter { ManagedCisFile.ciIsManaged(it) }
                                        if(managedServiceNowResources.isEmpty()) {
                                            val cmdbCiClass = syncClass.resourceType.serviceNow.cmdbCiClass
                                            val serviceNowResourceCount = resourceList.size
                                            val matchIdColumns = syncClass.resourceMatchIds.joinToString {
                                                it.cmdbColumn
                                            }

                                            logger.warn("CI Class $cmdbCiClass returned $serviceNowResourceCount CIs that have the same matching identifiers $matchIdColumns $matchId. None of these are listed as previously managed by this adapter. We cannot determine which is correct so a resource match could not be made. This impacts deleting removed resources/relationships in the CMDB and creating custom groups in Aria Operations.")
                                            return@resourceMatch null
                                        }
                                        else if(managedServiceNowResources.size == 1){
                                            return@resourceMatch mapEntry.key to managedServiceNowResources.first()
                                        }
                                        else {
                                            val cmdbCiClass = syncClass.resourceType.serviceNow.cmdbCiClass
                                            val serviceNowResourceCount = resourceList.size
                                            val matchIdColumns = syncClass.resourceMatchIds.joinToString { it.cmdbColumn }
                                            val duplicateManagedCis = managedServiceNowResources.size

                                            logger.warn("CI Class $cmdbCiClass returned $serviceNowResourceCount CIs that have the same matching identifier $matchIdColumns $matchId. $duplicateManagedCis are listed as previously managed by this adapter. We cannot determine which is correct so a resource match could not be made. This impacts deleting removed resources/relationships in the CMDB and creating custom groups in Aria Operations.")
                                            return@resourceMatch null
                                        }
                                    }
                                }
                            }.toMap()

                    // If two vROps resources produce the same match id, associateBy keeps the last
                    // one. Only that resource can then be matched.
                    val vROpsResourceMatchMap = unfilteredVROpsResourcesByType[syncClass.resourceType.vROps]
                            ?.associateBy { resource ->
                                //creating a vrops key that can be used to map to servicenow.
                                syncClass.createResourceMatchId(resource, configuration, logger)
                            }
                            ?: return@mapNotNull null

                    // for the servicenow resources that were associated with a vrops resource,
                    // go find the actual vrops resource.
                    //this list is the final mapping of vrops resources to servicenow resources that will be used to sync up the relatinships
                    //and add the appropriate resources to vrops custom groups
                    val matchedResources = serviceNowCisByIdentifier
                            .mapNotNull { (matchId, serviceNowResource) ->
                                vROpsResourceMatchMap[matchId]?.let { vROpsResource ->
                                    MatchedResource(vROpsResource, serviceNowResource)
                                }
                            }
                    // Classes without any matched pair get an empty MatchedResources, so they still
                    // get a deletion pass.
                    syncClass.classIdentifier to MatchedResources(matchedResources)
                }.toMap()
    }
}
