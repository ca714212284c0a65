/*
 * Carries out the sync strategy steps for IRE. Creation and update hand the retrieval result to
 * createAndUpdate, while deletion and relationship upkeep go through the Table API helpers.
 * Deletion is skipped in populate-only mode, and relationships are updated per enabled tree and
 * sync class.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.collection.CmdbSyncResourceRetrievalResult
import com.garterel.domainsplice.collection.cmdbSync.ISyncStrategy
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.helpers.addAndDeleteRelationshipsForTypeWithTableAPI
import com.garterel.domainsplice.collection.cmdbSync.helpers.deleteResourcesWithTableAPI
import com.garterel.domainsplice.collection.cmdbSync.helpers.mapRelationTypeByName
import com.garterel.domainsplice.configuration.CmdbSyncMode
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.MatchedResources

/**
 * Defines the steps to take when CMDBSync is enabled with the ITOM IRE solution.
 */
internal class IRESyncStrategy(configuration: DomainSpliceConfiguration,
                               serviceNowClient: ServiceNowClient,
                               vROpsClient: VROpsClient,
                               val statisticManager: StatisticManager,
                               statisticGroup: StatisticManager.TimedStatisticGroup,
                               logger: SimpleLogger?) : ISyncStrategy(configuration, serviceNowClient, vROpsClient, statisticGroup, logger) {
    override suspend fun createAndUpdateResourcesInCmdb(retrievalResult: CmdbSyncResourceRetrievalResult) {
        createAndUpdate(retrievalResult)
    }

    /**
     * Deletion is the only step here that checks syncMode.
     */
    override suspend fun deleteResourcesFromCmdb(retrievalResult: CmdbSyncResourceRetrievalResult, matchedResources: MatchedResources, cmdbSyncClass: AbstractCmdbCiSyncClass, additionalSysIdsToDelete: List<String>) {
        // With no cmdbSyncConfiguration, the ?. chain yields null, which is not POPULATE_ONLY, so
        // deletion goes ahead.
        if (configuration.cmdbSyncConfiguration?.syncMode == CmdbSyncMode.POPULATE_ONLY) {
            // Populate only mode should never delete
            return
        }
        deleteResourcesWithTableAPI(retrievalResult, matchedResources, cmdbSyncClass, additionalSysIdsToDelete)
    }

    override suspend fun updateCmdbRelationships(retrievalResult: CmdbSyncResourceRetrievalResult) {
        // Without a CMDB sync configuration, no relationship is touched.
        val syncConfig = configuration.cmdbSyncConfiguration ?: return

        // Map relation type names to their sys ids so relation types can be looked up by name.
        val relationTypeNameToSysId = serviceNowClient.mapRelationTypeByName(logger)

        // Trees and sync classes are walked in configured order, and every call below shares the
        // single relation type map fetched above.
        syncConfig.enabledTrees.forEach { tree ->
            tree.syncClasses.forEach forEachSyncClass@{ syncClass ->

                // If the sync class has no relations, skip it
                val relationships = syncClass.relationships
                        ?: return@forEachSyncClass

                // An empty list is skipped too, so the helper runs only for classes with at least
                // one relationship.
                if (relationships.isEmpty()) {
                    return@forEachSyncClass
                }

                addAndDeleteRelationshipsForTypeWithTableAPI(tree, syncClass, retrievalResult, relationTypeNameToSysId)
            }
        }
    }
}
