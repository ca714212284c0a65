/*
 * Runs the group side of a sync in two timed phases, each bracketed by a named statistic from the
 * manager. Properties are always added first from the retrieval result, and group updates follow
 * only when the configuration defines unique groups.
 */
package com.garterel.domainsplice.syncSteps

import com.garterel.domainsplice.collection.addProperties
import com.garterel.domainsplice.collection.updateGroups
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsGroup
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.vmware.vrops.logging.AdapterLoggerFactory

suspend fun syncGroups(
        domainSpliceConfiguration: DomainSpliceConfiguration,
        vROpsClient: VROpsClient,
        domainSpliceAdapterInstance: VROpsResource?,
        groupAndAlertRetrievalResult: GroupAndAlertResourceRetrievalResult,
        statisticsManager: StatisticManager,
        existingGroups: List<VROpsGroup>,
        groupsDeletedDueToConfigChange: Map<VROpsGroup, Boolean>,
        loggerFactory: AdapterLoggerFactory?
) {
    val propsStatistics = statisticsManager.start("Add Properties")
    addProperties(domainSpliceConfiguration, propsStatistics, loggerFactory, vROpsClient, domainSpliceAdapterInstance, groupAndAlertRetrievalResult)
    propsStatistics.stop()

    // With no unique groups configured, the function returns before updating any group, but the
    // properties above have already been written.
    if (domainSpliceConfiguration.uniqueGroups().isEmpty()) {
        return
    }

    // Existing groups and the map of groups deleted due to a config change go straight to
    // updateGroups, together with the retrieval result.
    val groupsStatistics = statisticsManager.start("Update Groups")
    updateGroups(groupsStatistics, domainSpliceConfiguration, vROpsClient, existingGroups, groupsDeletedDueToConfigChange, groupAndAlertRetrievalResult, loggerFactory)
    groupsStatistics.stop()
}
