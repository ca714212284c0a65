/*
 * Runs the CMDB sync step, and only when a CMDB sync configuration is present. It loads the
 * managed CI file and retrieves resources under a timed sub-step. It then works out which sys ids
 * to delete and initializes the retrieval result with them. Next it prunes managed CIs missing
 * from the ServiceNow CIs, saves the file and syncs. The outer "Sync CMDB" statistic is handed to
 * syncWithCmdb and stopped only after that call returns.
 */
package com.garterel.domainsplice.syncSteps

import com.garterel.domainsplice.collection.ManagedCisFile
import com.garterel.domainsplice.collection.retrieveResourcesForCmdbSync
import com.garterel.domainsplice.collection.cmdbSync.syncWithCmdb
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.findSysIdsToDelete
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.vmware.vrops.logging.AdapterLoggerFactory
import kotlinx.coroutines.CoroutineScope

/**
 * If CMDB Sync is configured this retrieves the resources for it, drops managed CIs that are no
 * longer present in ServiceNow and then syncs with the CMDB.
 */
suspend fun CoroutineScope.syncCmdb(domainSpliceConfiguration: DomainSpliceConfiguration,
                                    statisticsManager: StatisticManager,
                                    serviceNowClient: ServiceNowClient,
                                    vROpsClient: VROpsClient,
                                    loggerFactory: AdapterLoggerFactory?) {

    // Without a CMDB sync configuration the function returns before starting any statistic or
    // touching the managed CI file.
    val cmdbSyncConfiguration = domainSpliceConfiguration.cmdbSyncConfiguration ?: return
    val syncCmdb = statisticsManager.start("Sync CMDB")
    // The managed CI list is loaded here so that the filter below works on what the file currently
    // holds.
    ManagedCisFile.read()

    val retrievingResources = statisticsManager.start("Retrieve Resources for CMDB")

    val resourceRetrievalResult = retrieveResourcesForCmdbSync(
            retrievingResources,
            cmdbSyncConfiguration,
            serviceNowClient,
            vROpsClient,
            loggerFactory
    )
    retrievingResources.stop()

    // Sys ids to delete are determined before the retrieval result is initialized with them
    val sysIdsToDelete = findSysIdsToDelete(
            resourceRetrievalResult,
            statisticsManager,
            serviceNowClient,
            loggerFactory
    )

    resourceRetrievalResult.initialize(sysIdsToDelete, loggerFactory)
    // Any managed CI with no key in serviceNowCisBySysId is removed: with managed CIs A and B and
    // only A present in ServiceNow, B is removed.
    ManagedCisFile.removeCis(ManagedCisFile.managedCis.filter { managedCi ->
        !resourceRetrievalResult.serviceNowCisBySysId.containsKey(managedCi)
    })
    // The file is saved before syncWithCmdb runs, so the pruning is persisted even if that sync
    // throws.
    ManagedCisFile.write()
    syncWithCmdb(resourceRetrievalResult, statisticsManager, syncCmdb, vROpsClient, serviceNowClient, domainSpliceConfiguration, sysIdsToDelete, loggerFactory)

    syncCmdb.stop()
}
