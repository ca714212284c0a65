package com.garterel.domainsplice.collection

import com.garterel.domainsplice.DomainSpliceConstants
import com.garterel.domainsplice.configuration.AclFailBehavior
import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.configuration.ConfigurationManager
import com.garterel.domainsplice.generators.generateRequestedSupplementalFiles
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsGroup
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.garterel.domainsplice.model.vrops.getVROpsGroupTypes
import com.vmware.vrops.logging.AdapterLoggerFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext

/**
 * Applies new or changed configuration to vROps and records group type statistics.
 *
 * @return the mapping of each deleted VROpsGroup to whether its deletion succeeded
 */
suspend fun handleConfigurationChanges(loggerFactory: AdapterLoggerFactory? = null,
                                       statisticGroup: StatisticManager.TimedStatisticGroup,
                                       adapterConfigDefinition: AdapterConfiguration,
                                       configurationManager: ConfigurationManager,
                                       serviceNowClient: ServiceNowClient,
                                       vROpsClient: VROpsClient,
                                       existingGroups: List<VROpsGroup>): Map<VROpsGroup, Boolean> {
    val logger = loggerFactory.makeLogger("handleConfigurationChanges")
    val groupTypeAddedStatHolder = RestResultStatisticHolder<VROpsGroupType>(listOf("Group Type", "Created"))
    val groupTypeDeletedStatHolder = RestResultStatisticHolder<VROpsGroupType>(listOf("Group Type", "Deleted"))
    val groupTypes = vROpsClient.getGroupTypes().getVROpsGroupTypes(logger)

    // The CMDB state group type is created whenever vROps lacks it, whatever the configuration
    // holds. Its result goes into the created statistics.
    if (!groupTypes.contains(DomainSpliceConstants.CMDB_STATE_GROUP)) {
        groupTypeAddedStatHolder.addToStats(DomainSpliceConstants.CMDB_STATE_GROUP, vROpsClient.createGroupType(DomainSpliceConstants.CMDB_STATE_GROUP))
    }

    // A new configuration does not return early. The changed check below still runs, and if it
    // reports a change, the general tasks run a second time.
    if (configurationManager.configurationIsNew())
        handleNewConfiguration(loggerFactory, adapterConfigDefinition, groupTypeAddedStatHolder, groupTypes, configurationManager, serviceNowClient, vROpsClient)

    if (!configurationManager.configurationChanged()) {
        // Statistics are recorded even when nothing changed, so the CMDB state group type creation
        // above is still reported.
        statisticGroup.withStatistics(groupTypeAddedStatHolder.toStatistics() + groupTypeDeletedStatHolder.toStatistics())
        return emptyMap()
    }

    val groupsCleanedUp = handleChangedConfiguration(loggerFactory, groupTypeAddedStatHolder, groupTypeDeletedStatHolder, groupTypes, adapterConfigDefinition, configurationManager, serviceNowClient, vROpsClient, existingGroups)
    statisticGroup.withStatistics(groupTypeAddedStatHolder.toStatistics() + groupTypeDeletedStatHolder.toStatistics())
    return groupsCleanedUp
}

/**
 * Handles the slightly specific tasks that need to be completed with a new configuration (specifically ACL testing)
 *
 * @param loggerFactory Used to make a logger from
 * @param adapterConfigDefinition AdapterConfiguration
 * @param groupTypeAddedStatHolder Collects the statistics for created group types
 * @param groupTypes List<VROpsGroupType> The group types returned directly from VROps
 * @param configurationManager ConfigurationManager
 * @param serviceNowClient ServiceNowClient
 * @param vROpsClient VROpsClient
 */
private suspend fun handleNewConfiguration(loggerFactory: AdapterLoggerFactory?,
                                           adapterConfigDefinition: AdapterConfiguration,
                                           groupTypeAddedStatHolder: RestResultStatisticHolder<VROpsGroupType>,
                                           groupTypes: List<VROpsGroupType>,
                                           configurationManager: ConfigurationManager,
                                           serviceNowClient: ServiceNowClient,
                                           vROpsClient: VROpsClient) {

    generalNewAndChangedTasks(loggerFactory, groupTypeAddedStatHolder, adapterConfigDefinition, groupTypes, serviceNowClient, vROpsClient, configurationManager)

    // The file is updated only after the ACL test, supplemental files and group type creation have
    // all returned.
    configurationManager.updateConfigurationFile()
}

/**
 * Handles the slightly specific tasks that need to be completed with a changed configuration
 *
 * @param loggerFactory Used to make a logger from
 * @param groupTypeAddedStatHolder Collects the statistics for created group types
 * @param groupTypeDeletedStatHolder Collects the statistics for deleted group types
 * @param groupTypes List<VROpsGroupType> The group types returned directly from VROps
 * @param adapterConfigDefinition AdapterConfiguration
 * @param configurationManager ConfigurationManager
 * @param serviceNowClient ServiceNowClient
 * @param vROpsClient VROpsClient
 * @param existingGroups List<VROpsGroup> The existing groups
 *
 * @return the mapping of VROpsGroup to its success/failure of being deleted
 */
private suspend fun handleChangedConfiguration(loggerFactory: AdapterLoggerFactory?,
                                       groupTypeAddedStatHolder: RestResultStatisticHolder<VROpsGroupType>,
                                       groupTypeDeletedStatHolder: RestResultStatisticHolder<VROpsGroupType>,
                                       groupTypes: List<VROpsGroupType>,
                                       adapterConfigDefinition: AdapterConfiguration,
                                       configurationManager: ConfigurationManager,
                                       serviceNowClient: ServiceNowClient,
                                       vROpsClient: VROpsClient,
                                       existingGroups: List<VROpsGroup>): Map<VROpsGroup, Boolean> {
    generalNewAndChangedTasks(loggerFactory, groupTypeAddedStatHolder, adapterConfigDefinition, groupTypes, serviceNowClient, vROpsClient, configurationManager)

    val groupsCleanedUp = mutableMapOf<VROpsGroup, Boolean>()
    // The scope reuses the caller's context and job, so these coroutines run as the caller's
    // children. awaitAll returns only after every deletion finishes, and a failure is rethrown to
    // the caller.
    val currentScope = CoroutineScope(currentCoroutineContext())
    // Each group type to delete gets its own coroutine. Within one, the existing groups of that
    // type are deleted before the type itself.
    configurationManager.groupTypesToDelete.map { groupType -> currentScope.async(CoroutineName("Delete Groups")) {

        for(vropsGroup in existingGroups.filter { it.type == groupType }) {
            // Each group is keyed by itself, so the returned map holds one success flag per
            // deleted group. Groups whose type is not being deleted never appear in it.
            groupsCleanedUp[vropsGroup] = vROpsClient.deleteGroup(vropsGroup)
        }

        // The group type is deleted even if some of its group deletions returned false. Its result
        // is counted in the deleted statistics.
        groupTypeDeletedStatHolder.addToStats(groupType, vROpsClient.deleteGroupType(groupType))
    } }.awaitAll()

    // This is reached only after every deletion has completed. If one throws, the configuration
    // file is not updated.
    configurationManager.updateConfigurationFile()

    return groupsCleanedUp
}

/**
 * Does the general tasks that need to be done when the configuration
 * has changed (new or not)
 *
 * @param loggerFactory Used to make a logger from
 * @param groupTypeAddedStatHolder Collects the statistics for created group types
 * @param adapterConfigDefinition AdapterConfiguration
 * @param groupTypes List<VROpsGroupType> The returned vrops group types
 * @param serviceNowClient ServiceNowClient
 * @param vROpsClient VROpsClient
 * @param configurationManager ConfigurationManager
 */
private suspend fun generalNewAndChangedTasks(loggerFactory: AdapterLoggerFactory?,
                                              groupTypeAddedStatHolder: RestResultStatisticHolder<VROpsGroupType>,
                                              adapterConfigDefinition: AdapterConfiguration,
                                              groupTypes: List<VROpsGroupType>,
                                              serviceNowClient: ServiceNowClient,
                                              vROpsClient: VROpsClient,
                                              configurationManager: ConfigurationManager) {
    // A current configuration must exist by this point. The !! throws a NullPointerException
    // otherwise.
    val domainSpliceConfiguration = configurationManager.currentConfiguration!!
    // The ACL test runs before supplemental files are generated or group types are created.
    domainSpliceConfiguration.test(serviceNowClient, vROpsClient, AclFailBehavior.LOG_FALIURE, loggerFactory.makeLogger("ConfigurationHandler"))
    generateRequestedSupplementalFiles(loggerFactory, domainSpliceConfiguration, adapterConfigDefinition)

    // This checks against the group types fetched once at the start. Types created since then,
    // such as the CMDB state group type, are not in that list.
    val groupTypesToAdd = configurationManager.groupTypesToAdd.filter { !groupTypes.contains(it) }
    val currentScope = CoroutineScope(currentCoroutineContext())
    // Group types are created concurrently, and awaitAll waits for every creation before
    // returning.
    groupTypesToAdd.map { groupType -> currentScope.async(CoroutineName("Add Groups")) {
        groupTypeAddedStatHolder.addToStats(groupType, vROpsClient.createGroupType(groupType))
    } }.awaitAll()

}
