/*
 * Defines the contract each CMDB sync method implements. syncWithCmdb calls
 * deleteResourcesFromCmdb once per sync class, then updateCmdbRelationships once, then
 * createAndUpdateResourcesInCmdb once, all with the same retrieval result. The constructor stores
 * the shared configuration, clients, statistic group and logger as internal fields for subclasses.
 */
package com.garterel.domainsplice.collection.cmdbSync

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.MatchedResources

/**
 * The logger may be null, so subclasses must guard every log call.
 */
abstract class ISyncStrategy(internal val configuration: DomainSpliceConfiguration,
                        internal val serviceNowClient: ServiceNowClient,
                        internal val vROpsClient: VROpsClient,
                        internal val statisticGroup: StatisticManager.TimedStatisticGroup,
                        internal val logger: SimpleLogger?) {

    /**
     * additionalSysIdsToDelete already excludes ids removed for earlier sync classes in the same
     * run. It is empty, not null, when none apply.
     */
    abstract suspend fun deleteResourcesFromCmdb(retrievalResult: CmdbSyncResourceRetrievalResult, matchedResources: MatchedResources, cmdbSyncClass: AbstractCmdbCiSyncClass, additionalSysIdsToDelete: List<String>)
    abstract suspend fun updateCmdbRelationships(retrievalResult: CmdbSyncResourceRetrievalResult)
    abstract suspend fun createAndUpdateResourcesInCmdb(retrievalResult: CmdbSyncResourceRetrievalResult)
}
