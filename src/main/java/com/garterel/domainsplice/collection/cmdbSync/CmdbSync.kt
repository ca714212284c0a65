/*
 * Runs one CMDB sync pass for the configured method. It picks a strategy and calls its delete step
 * once per matched sync class, sharing one set of removed sys ids so no id is sent for deletion
 * twice. It then calls the relationship update and the create/update step once each.
 * ManagedCisFile is read first and written after the deletes and again at the end.
 */
package com.garterel.domainsplice.collection.cmdbSync

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.ManagedCisFile
import com.garterel.domainsplice.collection.cmdbSync.ire.IRESyncStrategy
import com.garterel.domainsplice.configuration.CmdbSyncMethod
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.vmware.vrops.logging.AdapterLoggerFactory

suspend fun syncWithCmdb(retrievalResult: CmdbSyncResourceRetrievalResult,
                                 statisticManager: StatisticManager,
                                 statisticGroup: StatisticManager.TimedStatisticGroup,
                                 vROpsClient: VROpsClient,
                                 serviceNowClient: ServiceNowClient,
                                 domainSpliceConfiguration: DomainSpliceConfiguration,
                                 sysIdsToDelete: Map<String, List<String>>,
                                 loggerFactory: AdapterLoggerFactory?) {
    val logger = makeLogger(loggerFactory, "syncWithCmdb")

    // make sure the file is all set up
    ManagedCisFile.read()

    val cmdbSyncConfiguration = domainSpliceConfiguration.cmdbSyncConfiguration
    // With no sync configuration or no method set, the function returns here, after the read above
    // and before any CMDB call or file write.
    val method: CmdbSyncMethod = cmdbSyncConfiguration?.cmdbSyncMethod ?: return

    // The when is used as a value, so every CmdbSyncMethod entry needs a branch here.
    val cmdbSyncStrategy: ISyncStrategy = when (method) {
        CmdbSyncMethod.IRE_API -> {
            IRESyncStrategy(
                domainSpliceConfiguration,
                serviceNowClient,
                vROpsClient,
                statisticManager,
                statisticGroup,
                logger
            )
        }
    }

    val allRemovedSysIds = mutableSetOf<String>()

    // delete resources per sync class,
    // ensure that if we delete 5 resources in sync class id 3, and sync class id 2 is also looking for those resources,
    // sync class id 2 will not try to delete those resources again
    for ((cmdbSyncClassId, matchedResources) in retrievalResult.matchedResourcesBySyncClassIdentifier) {
        val syncClass = domainSpliceConfiguration.cmdbSyncConfiguration
            ?.syncClassesByIdentifier
            ?.get(cmdbSyncClassId)

        // An unknown identifier is skipped entirely, so its ids from sysIdsToDelete are neither
        // deleted nor added to allRemovedSysIds.
        if (syncClass == null) {
            logger.warn("Could not find sync class with identifier '$cmdbSyncClassId'")
            continue
        }

        // Example: if class 3 already removed [a, b] and class 2 lists [b, c], class 2 receives
        // only [c]. With no entry for this class the result is null.
        val idsToDelete = sysIdsToDelete[cmdbSyncClassId]
            ?.filterNot { allRemovedSysIds.contains(it) }

        // The strategy is still called with an empty id list when the class has no extra ids, so
        // its matched resources are still handled.
        cmdbSyncStrategy.deleteResourcesFromCmdb(retrievalResult, matchedResources, syncClass, idsToDelete.orEmpty())

        // Ids are recorded only after the call returns. An exception from the strategy aborts the
        // whole sync before either write below.
        if(idsToDelete != null) {allRemovedSysIds.addAll(idsToDelete)}
    }

    ManagedCisFile.write()

    // Relationships are updated after all deletions and before creation. This order is fixed by
    // the calls here.
    cmdbSyncStrategy.updateCmdbRelationships(retrievalResult)


    cmdbSyncStrategy.createAndUpdateResourcesInCmdb(retrievalResult)

    ManagedCisFile.write()
}
