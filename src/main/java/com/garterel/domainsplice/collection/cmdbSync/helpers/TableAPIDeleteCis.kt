/*
 * Removes CMDB CIs through the ServiceNow table API after matching. deleteResourcesWithTableAPI
 * reads the sync mode and gets candidate sys_ids from getSysIdsToDelete. It then deletes each
 * candidate as its own coroutine in the caller's context. Only confirmed deletions are dropped
 * from ManagedCisFile and recorded as a statistic. The mode selects managed CIs as candidates, and
 * the caller's extra sys_ids are appended unchecked.
 */
package com.garterel.domainsplice.collection.cmdbSync.helpers

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.ManagedCisFile
import com.garterel.domainsplice.collection.cmdbSync.ISyncStrategy
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncMode
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.model.MatchedResources

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun ISyncStrategy.deleteResourcesWithTableAPI(retrievalResult: CmdbSyncResourceRetrievalResult, matchedResources: MatchedResources, syncClass: AbstractCmdbCiSyncClass, additionalSysIdsToDelete: List<String>): List<String> {
    // With no sync configuration, nothing is deleted and an empty list is returned.
    val syncMode = configuration.cmdbSyncConfiguration?.syncMode ?: return emptyList()

    val sysIdsToRemove = getSysIdsToDelete(syncMode, retrievalResult, syncClass, matchedResources, additionalSysIdsToDelete)

    // Delete the CIs concurrently and keep only the sys_ids whose deletion succeeded
    val currentScope = CoroutineScope(coroutineContext)
    val scopeName = CoroutineName("Deleting CIs of Class ${syncClass.resourceType.serviceNow.cmdbCiClass}")
    // Results are awaited in list order, so the output keeps the order of sysIdsToRemove. A delete
    // that reports false yields null and is dropped.
    val removedSysIds = sysIdsToRemove.map { currentSysId ->
        currentScope.async(scopeName) {
            if (serviceNowClient.deleteCiColumn(currentSysId, syncClass.resourceType.serviceNow.cmdbCiClass)) currentSysId else null
        }
    }.mapNotNull { it.await() }

    // A CI whose delete failed stays in the managed list.
    ManagedCisFile.removeCis(removedSysIds)

    statisticGroup.withStatistics(Statistic("${syncClass.resourceType.serviceNow.cmdbCiClass} CIs Removed from the CMDB", removedSysIds, listOf("Resource", "ServiceNow", "CMDB")))
    // For example, three candidates with one failed delete return two sys_ids.
    return removedSysIds
}

private fun getSysIdsToDelete(syncMode: CmdbSyncMode, retrievalResult: CmdbSyncResourceRetrievalResult, syncClass: AbstractCmdbCiSyncClass, matchedResources: MatchedResources, additionalSysIdsToDelete: List<String>): List<String> {
    // Any sync mode other than the two handled below deletes nothing.
    return when (syncMode) {
        // Selects managed CIs whose paired vROps resource no longer exists.
        CmdbSyncMode.POPULATE_AND_DELETE_WHEN_NOT_EXISTING -> (matchedResources
                .filter { ManagedCisFile.ciIsManaged(it.serviceNowResource) && !it.vROpsResource.exists() }
                .map { it.serviceNowResource.sysId } + additionalSysIdsToDelete)
        // Every managed CI of this class's table that no sync class matched is deleted, whether or
        // not a vROps resource exists.
        CmdbSyncMode.POPULATE_AND_DELETE_WHEN_REMOVED -> {
            // Sys_ids matched by any sync class are gathered, not just this class, so a CI matched
            // elsewhere is kept.
            val matchedSysIds = retrievalResult.matchedResourcesBySyncClassIdentifier.values.flatten().map { it.serviceNowResource.sysId }.toSet()
            (retrievalResult.serviceNowResourcesByType[syncClass.resourceType.serviceNow].orEmpty()
                .filter { ManagedCisFile.ciIsManaged(it) && !matchedSysIds.contains(it.sysId) }
                .map { it.sysId }
                + additionalSysIdsToDelete)
        }
        else -> emptyList()
    }
}
