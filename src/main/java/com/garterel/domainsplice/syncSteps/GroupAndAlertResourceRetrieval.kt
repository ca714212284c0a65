/*
 * Gathers what the group and alert steps need in three timed phases run in sequence. The first
 * fetches ServiceNow CIs grouped by class and vROps resources grouped by type. The second fetches
 * the association table keyed by CI. The third matches the two resource sets and records found and
 * matched counts. All four results are returned together in one
 * GroupAndAlertResourceRetrievalResult.
 */
package com.garterel.domainsplice.syncSteps

import com.garterel.domainsplice.collection.retrieveAssociationTableByCi
import com.garterel.domainsplice.collection.retrieveResourcesForAlertsAndGroups
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.matchResourcesForGroupsAndAlerts
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.vmware.vrops.logging.AdapterLoggerFactory
import kotlinx.coroutines.CoroutineScope

/**
 * Retrieves ServiceNow CIs, vROps resources and the association table, and matches the resources
 * for groups and alerts.
 */
suspend fun CoroutineScope.retrieveResourcesForGroupAndAlerts(statisticsManager: StatisticManager,
                                                              domainSpliceConfiguration: DomainSpliceConfiguration,
                                                              serviceNowClient: ServiceNowClient,
                                                              vROpsClient: VROpsClient,
                                                              loggerFactory: AdapterLoggerFactory?): GroupAndAlertResourceRetrievalResult {

    val retrievingResources = statisticsManager.start("Retrieve Resources")
    // The returned pair is destructured into CIs by class and resources by type; the step
    // statistic is passed in so the retrieval can attach figures to it.
    val (serviceNowCIsByClass, vROpsResourcesByType) = retrieveResourcesForAlertsAndGroups(
            retrievingResources,
            domainSpliceConfiguration,
            serviceNowClient,
            vROpsClient,
            loggerFactory
    )
    retrievingResources.stop()

    val retrievingReferencedSnowTables = statisticsManager.start("Retrieve Referenced ServiceNow Tables")
    // The association table does not depend on the resources fetched above; it is only carried
    // through into the result.
    val associationTableByCiId = serviceNowClient.retrieveAssociationTableByCi(retrievingReferencedSnowTables, domainSpliceConfiguration, loggerFactory)
    retrievingReferencedSnowTables.stop()

    val matchingResources = statisticsManager.start("Match Resources")
    val matchedResources = matchResourcesForGroupsAndAlerts(
            domainSpliceConfiguration,
            serviceNowCIsByClass,
            vROpsResourcesByType,
            loggerFactory
    )
    // Each count sums the sizes of the grouped lists, so two classes holding 3 and 5 CIs give 8
    // ServiceNow CIs Found; the tag lists keep ServiceNow, vROps and matched figures apart.
    matchingResources.withStatistics(
            Statistic("ServiceNow CIs Found",
                    serviceNowCIsByClass.values.sumBy { it.size },
                    listOf("Resource", "ServiceNow")
            ),
            Statistic("vROps Resources Found",
                    vROpsResourcesByType.values.sumBy { it.size },
                    listOf("Resource", "vROps")
            ),
            Statistic("ServiceNow / vROps Resources Matched",
                    matchedResources.values.sumBy { it.size },
                    listOf("Resource")
            )
    )
    // The counts are attached before the matching step is stopped.
    matchingResources.stop()

    return GroupAndAlertResourceRetrievalResult(
            serviceNowCIsByClass,
            vROpsResourcesByType,
            associationTableByCiId,
            matchedResources
    )
}
