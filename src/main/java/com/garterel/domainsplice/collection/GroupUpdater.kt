/*
 * Reconciles the groups that should exist with the groups already present through the client. It
 * first builds the desired groups from the matched resources and the configuration, then adds
 * hierarchy rules. It then merges in the existing groups to give each group a state. Each group is
 * then handled concurrently: it is created, has its properties posted, or is deleted. Every
 * outcome is recorded in statistic holders, which are attached to the statistic group at the end.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.DomainSpliceConstants
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.addHierarchyRules
import com.garterel.domainsplice.helper.createGroups
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.GroupState
import com.garterel.domainsplice.model.vrops.VROpsGroup
import com.garterel.domainsplice.model.vrops.VROpsStringProperty
import com.garterel.domainsplice.model.vrops.grouprules.CompareOperator
import com.garterel.domainsplice.model.vrops.grouprules.Rule
import com.garterel.domainsplice.model.vrops.grouprules.StringPropertyCondition
import com.garterel.domainsplice.syncSteps.GroupAndAlertResourceRetrievalResult
import com.vmware.vrops.logging.AdapterLoggerFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext

/**
 * Returns only after every per-group call has finished, because it awaits all of them before
 * publishing statistics.
 */
suspend fun updateGroups(
    statisticGroup: StatisticManager.TimedStatisticGroup,
    domainSpliceConfiguration: DomainSpliceConfiguration,
    vROpsClient: VROpsClient,
    existingGroups: List<VROpsGroup>,
    groupsDeletedDueToConfigChange: Map<VROpsGroup, Boolean>,
    groupAndAlertRetrievalResult: GroupAndAlertResourceRetrievalResult,
    loggerFactory: AdapterLoggerFactory? = null) {

    val logger = loggerFactory.makeLogger("updateGroups")

    val vropsGroupMap: MutableMap<String, VROpsGroup> = mutableMapOf()
    createGroups(groupAndAlertRetrievalResult.matchedResources,
        groupAndAlertRetrievalResult.associationTableByCiId).associateByTo(vropsGroupMap) { it.key }
    getCmdbInclusionGroups(domainSpliceConfiguration).forEach { vropsGroupMap[it.key] = it }
    // Runs before setGroupState, so the rule comparison against existing groups includes the added
    // hierarchy rules.
    domainSpliceConfiguration.addHierarchyRules(vropsGroupMap.values)
    setGroupState(vropsGroupMap, existingGroups)

    val groupPropertiesAddedHolder = RestResultStatisticHolder<VROpsGroup>(listOf("Group", "Resources Updated"), true)
    val groupsCreatedStatHolder = RestResultStatisticHolder<VROpsGroup>(listOf("Group", "Created"))
    val groupsDeletedStatHolder = RestResultStatisticHolder<VROpsGroup>(listOf("Group", "Deleted"))

    // Deletions already made because of the configuration change are counted in the same Deleted
    // statistic as the deletions made below.
    groupsDeletedDueToConfigChange.forEach { (vROpsGroup, wasSuccessful) ->
        groupsDeletedStatHolder.addToStats(vROpsGroup, wasSuccessful)
    }

    // The scope uses the caller's coroutine context, so each async block becomes a child of the
    // caller's job. The calls for all groups can run at the same time.
    val currentScope = CoroutineScope(currentCoroutineContext())
    val deferred = vropsGroupMap.values.map { group ->
        currentScope.async(CoroutineName("Update Groups")) {
            // A NEW group gets its properties posted only if creation reported success; a failed
            // creation is counted and logged instead.
            when (group.state) {
                GroupState.NEW -> {
                    if (groupsCreatedStatHolder.addToStats(group, vROpsClient.createGroup(group))) {
                        // Add the group's properties once the group has been created
                        addGroupPropertiesIfAble(vROpsClient, group, groupPropertiesAddedHolder)
                    } else
                    {
                        logger.warn("Could not add properties to group '$group' because creation of the group failed.")
                    }

                }
                GroupState.EXISTING -> {
                    addGroupPropertiesIfAble(vROpsClient, group, groupPropertiesAddedHolder)
                }
                GroupState.EXISTING_MODIFIED, GroupState.UNUSED -> {
                    // Groups whose rules changed or that are no longer used are deleted.
                    groupsDeletedStatHolder.addToStats(group, vROpsClient.deleteGroup(group))
                }
            }
        }
    }

    deferred.awaitAll()

    // Combines the three holders' statistics in the order created, deleted, properties updated.
    statisticGroup.withStatistics(
        groupsCreatedStatHolder.toStatistics() +
        groupsDeletedStatHolder.toStatistics() +
        groupPropertiesAddedHolder.toStatistics())
}

/**
 * Returns without any call or statistic when the group has no properties, so such groups never
 * appear in the "Resources Updated" statistic.
 */
suspend fun addGroupPropertiesIfAble(vROpsClient: VROpsClient,
                                     group: VROpsGroup,
                                     statHolder: RestResultStatisticHolder<VROpsGroup>) {
    if (group.properties.isEmpty()) {
        return
    }

    statHolder.addToStats(group, vROpsClient.postResourceProperties(group))
}

/**
 * Example: desired keys {A, B} and existing keys {A, C}. A becomes EXISTING, or EXISTING_MODIFIED
 * if its rules differ, and takes the existing group's uuid. C is added as UNUSED and is later
 * deleted. B keeps the state it was built with.
 */
private fun setGroupState(groups: MutableMap<String, VROpsGroup>, existingGroups: List<VROpsGroup>) {
    existingGroups.forEach {existingGroup ->
        if (groups.containsKey(existingGroup.key)) {
            // If the group already exists mark it as existing. This ensures we don't
            // delete this group.
            groups[existingGroup.key]?.apply {
                state = GroupState.EXISTING
                uuid = existingGroup.uuid

                // A rule difference overrides EXISTING, so a changed group is deleted in
                // updateGroups rather than updated.
                if (!existingGroup.hasSameRulesAs(this)) {
                    state = GroupState.EXISTING_MODIFIED
                }
            }
        }
        else
        {
            existingGroup.state = GroupState.UNUSED
            groups[existingGroup.key] = existingGroup
        }
    }
}

/**
 * Builds two groups under the CMDB state group key, named "Included" and "Excluded". Each
 * configured resource type adds one rule to each group, matching "CMDB|Included" equal to True or
 * False. With no resource types, both groups have no rules.
 */
private fun getCmdbInclusionGroups(domainSpliceConfiguration: DomainSpliceConfiguration): List<VROpsGroup> {
    val truthyCmdbInclusionGroup = VROpsGroup(DomainSpliceConstants.CMDB_STATE_GROUP, "Included")
    val falseyCmdbInclusionGroup = VROpsGroup(DomainSpliceConstants.CMDB_STATE_GROUP, "Excluded")

    domainSpliceConfiguration.resourceTypes.forEach {rt ->
        truthyCmdbInclusionGroup.rules.add(Rule(rt.vROps.type, StringPropertyCondition(
            vROpsProperty = VROpsStringProperty("CMDB|Included", "True"),
            compareOperator = CompareOperator.EQ
        )))

        falseyCmdbInclusionGroup.rules.add(Rule(rt.vROps.type, StringPropertyCondition(
            vROpsProperty = VROpsStringProperty("CMDB|Included", "False"),
            compareOperator = CompareOperator.EQ
        )))
    }

    return listOf(truthyCmdbInclusionGroup, falseyCmdbInclusionGroup)
}
