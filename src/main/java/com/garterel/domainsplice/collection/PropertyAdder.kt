/*
 * Pushes properties onto Aria Operations resources once a sync has matched them. addProperties
 * applies group properties to the matched resources and tags every retrieved resource with a
 * "CMDB|Included" flag. It then handles licensing using the count of matched resources and fetches
 * vCenter adapter instances only when they are needed. filterResourcesByState keeps the resources
 * whose native adapter reports them STARTED, and those are posted concurrently. Results of the
 * posts and the filter counts both go to the shared TimedStatisticGroup. The vCenter instances
 * must be fetched before filtering, because VMWARE resources are judged only by states from those
 * instances.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.AdapterInstanceRetrievalError
import com.garterel.domainsplice.helper.LicenseHelper
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.addGroupProperties
import com.garterel.domainsplice.helper.getVcenterAdapterInstances
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsStatusState
import com.garterel.domainsplice.model.vrops.VROpsStringProperty
import com.garterel.domainsplice.syncSteps.GroupAndAlertResourceRetrievalResult
import com.vmware.vrops.logging.AdapterLoggerFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext

suspend fun addProperties(domainSpliceConfiguration: DomainSpliceConfiguration,
        statisticGroup: StatisticManager.TimedStatisticGroup, loggerFactory: AdapterLoggerFactory?,
        vROpsClient: VROpsClient, domainSpliceAdapterInstance: VROpsResource?,
        groupAndAlertRetrievalResult: GroupAndAlertResourceRetrievalResult) {
    val logger = loggerFactory.makeLogger("addProperties")

    // Shared by every async post below, so each resource's post result lands in one holder that is
    // turned into statistics only after all posts finish.
    val propertiesUpdatedStatHolder = RestResultStatisticHolder<VROpsResource>(listOf("Resource", "vROps", "Properties Updated"), true)

    addGroupProperties(groupAndAlertRetrievalResult.matchedResources, groupAndAlertRetrievalResult.associationTableByCiId)

    // Mark each resource with whether it can be matched by a configured resource type.
    val configurationsByType = domainSpliceConfiguration.resourceTypes.associateBy { it.vROps.type }
    // Every resource of every type is kept, whether included or not, and the flag only records the
    // outcome.
    val allVROpsResources = groupAndAlertRetrievalResult.vROpsResourcesByType.values.flatten()
            .map {vROpsResource ->
                val resourceTypeConfig = configurationsByType[vROpsResource.type]
                // The && short-circuits, so a type with no configuration gets "False" without
                // createResourceMatchId being called; a configured type is included only when a
                // non-null match id can be built.
                val isIncluded = resourceTypeConfig != null && vROpsResource.createResourceMatchId(resourceTypeConfig,
                        logger) != null
                // Boolean.toString gives "true" or "false", and capitalize turns these into "True"
                // or "False".
                vROpsResource.addProperty(VROpsStringProperty("CMDB|Included", isIncluded.toString().capitalize()))
                vROpsResource
            }

    // With no adapter instance resource, licensing is skipped and only the count is logged; e.g.
    // matched groups holding 3 and 4 resources report 7.
    if (domainSpliceAdapterInstance == null) {
        logger.error("Adapter Instance Resource was not found. Cannot add licensing object. " +
                "${groupAndAlertRetrievalResult.matchedResources.values.sumBy {  it.size }} licensable resources detected.")
    } else {
        val licenseHelper = LicenseHelper(loggerFactory, vROpsClient, domainSpliceAdapterInstance)

        licenseHelper.handleLicensing(groupAndAlertRetrievalResult.matchedResources.values.sumBy {  it.size })
    }

    // The adapter instance lookup is only made when at least one VMWARE resource exists, since
    // only those resources are checked against vCenter instance ids.
    val vcenterAdapterInstances = if (allVROpsResources.none { it.type.adapterKind == "VMWARE" }) {
        listOf<VROpsResource>()
    } else {
        try {
            vROpsClient.getVcenterAdapterInstances(logger)
        } catch (e: AdapterInstanceRetrievalError) {
            logger.warn("Could not retrieve the Aria Operations adapter instances from the API. Cannot determine whether" +
                    " or not properties should be sent to resources.")
            // An empty list here leaves every VMWARE resource with no native states, so all of
            // them are filtered out rather than posted.
            listOf<VROpsResource>()
        }
    }

    val resourcesInCollectingState = filterResourcesByState(statisticGroup, allVROpsResources, domainSpliceAdapterInstance, vcenterAdapterInstances, logger)

    // Built from the caller's context, so the posts run as children of the caller's job on its
    // dispatcher, and the function does not return until they settle.
    val currentScope = CoroutineScope(currentCoroutineContext())
    val postingJobs = resourcesInCollectingState.map {
        currentScope.async(CoroutineName("Update Aria Operations Resource Properties")) {
            val result = vROpsClient.postResourceProperties(it)

            propertiesUpdatedStatHolder.addToStats(it, result)
        }
    }

    // awaitAll waits for every post and rethrows if any of them failed, so a failed post leaves
    // the statistics for this step unreported.
    postingJobs.awaitAll()

    statisticGroup.withStatistics(propertiesUpdatedStatHolder.toStatistics())
}

/**
 * Each resource falls into exactly one of three cases by its count of native adapter states, and
 * only resources with a STARTED native state are returned.
 */
private fun filterResourcesByState(statisticGroup: StatisticManager.TimedStatisticGroup, allVROpsResources: List<VROpsResource>, adapterInstanceVROpsResource: VROpsResource?,
                           vcenterAdapterInstances: List<VROpsResource>, logger: SimpleLogger?): List<VROpsResource> {
    var resourcesWithMultipleAdapterStates = 0
    var resourcesWithSingleAdapterState = 0
    var resourcesWithNoAdapterStates = 0

    val vcenterAdapterInstanceIds = vcenterAdapterInstances.map { it.uuid }

    val resourcesInStartedState = allVROpsResources.filter {
        // For vcenter types, properties should go to all nodes with an association to a vcenter adapter.
        // For all other adapter kinds, properties should go to all nodes with an association to any adapter (other than this adapter instance).
        val nativeAdapterStates = if (it.type.adapterKind == "VMWARE") {
            // VMWARE resources count only states reported by a known vCenter adapter instance;
            // states from other adapters are ignored.
            it.states.filter { state -> vcenterAdapterInstanceIds.contains(state.adapterId) }
        } else {
            // Other adapter kinds count every state except the one from this adapter instance.
            // When that instance is null, only a state with a null adapterId would be dropped.
            it.states.filterNot { state -> adapterInstanceVROpsResource?.uuid == state.adapterId }
        }

        when {
            // With exactly one native state, that state alone decides whether the resource is
            // kept.
            nativeAdapterStates.size == 1 -> {
                // Resource has only one native adapter state. Send properties if this resource is in a STARTED state.
                resourcesWithSingleAdapterState++
                val state = nativeAdapterStates.first()
                val resourceIsCollecting = state.resourceState == VROpsStatusState.State.STARTED
                if (!resourceIsCollecting) {
                    logger?.debug("Detected resource of type '${it.type}' with ID '${it.uuid}' and state '${state.resourceState}'. Cannot add properties to resources that are not in a 'STARTED' state.")
                }

                resourceIsCollecting
            }

            // With several native states, one STARTED state is enough; e.g. states STOPPED and
            // STARTED keep the resource.
            nativeAdapterStates.size > 1 -> {
                resourcesWithMultipleAdapterStates++

                logger?.info("Multiple adapter instances have been detected for resource of type '${it.type}' with ID '${it.uuid}'." +
                        " Properties will be attached if any report state 'STARTED' for this resource.")
                // Resource has multiple native adapter states. Send properties if any of the states are STARTED state.
                // If can't be found, don't add.
                nativeAdapterStates.any { state -> state.resourceState == VROpsStatusState.State.STARTED }
            }

            else -> {
                // Zero native states means the resource is dropped; this includes VMWARE resources
                // when the vCenter lookup failed or returned nothing.
                resourcesWithNoAdapterStates++
                logger?.info("Resource ${it.type} is not associated with any adapter instance. Cannot determine whether or not the resource is collecting. Properties will not be attached.")
                // Resource should either have one or more native adapter states. If not, don't add properties.
                false
            }
        }
    }

    // The three adapter counts together equal allVROpsResources.size, as do the collecting and
    // not-collecting counts, because the filter puts each resource in exactly one branch.
    val statistics = arrayOf(
            Statistic("Multiple Adapters", resourcesWithMultipleAdapterStates, listOf("Resource", "vROps", "Resource State", "Native Adapter Count")),
            Statistic("Single Adapter", resourcesWithSingleAdapterState, listOf("Resource", "vROps", "Resource State", "Native Adapter Count")),
            Statistic("No Adapters", resourcesWithNoAdapterStates, listOf("Resource", "vROps", "Resource State", "Native Adapter Count")),
            Statistic("Resources In Collecting State", resourcesInStartedState.size,
                    listOf("Resource", "vROps", "Resource State")),
            Statistic("Resources Not In Collecting State", allVROpsResources.size - resourcesInStartedState.size,
                    listOf("Resource", "vROps", "Resource State"))
    )

    statisticGroup.withStatistics(*statistics)

    return resourcesInStartedState
}
