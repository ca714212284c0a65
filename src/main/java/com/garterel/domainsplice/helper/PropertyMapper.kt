/*
 * Turns matched pairs of vROps and ServiceNow resources into grouping data. Each vROps resource
 * gets one string property per group configuration of its resource type. Groups keyed by group
 * type and value collect membership rules plus the properties of their member resources. Values
 * come from the ServiceNow record's own JSON or from an association table keyed by sys id, and
 * blank, missing or unreadable values become "Unassigned". addHierarchyRules then extends a given
 * collection of groups with Container child rules taken from the configured hierarchies.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.GroupConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowReferencedTable
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.SysIdFormatException
import com.garterel.domainsplice.model.vrops.VROpsGroup
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.garterel.domainsplice.model.vrops.VROpsProperty
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsStringProperty
import com.garterel.domainsplice.model.vrops.grouprules.CompareOperator
import com.garterel.domainsplice.model.vrops.grouprules.Rule
import com.garterel.domainsplice.model.vrops.grouprules.StringPropertyCondition
import com.garterel.pendant.JsonException

/**
 * Adds properties to each vROps resource in place and returns those same instances, flattened
 * across all resource types.
 */
fun addGroupProperties(
        matchedResources: Map<ResourceTypeConfiguration, MatchedResources>,
        associationTable: Map<String, ServiceNowReferencedTable>
): List<VROpsResource> {
    return matchedResources.flatMap { (type, resourceMap) ->
        resourceMap.map { (vROpsResource, serviceNowResource) ->
            vROpsResource.addProperties(getProperties(type, serviceNowResource, associationTable))
            vROpsResource
        }
    }
}

fun createGroups(
        matchedResources: Map<ResourceTypeConfiguration, MatchedResources>,
        associationTable: Map<String, ServiceNowReferencedTable>
): Collection<VROpsGroup> {
    // Keyed by "groupType::value", so equal values under one group type are merged into a single
    // group, even when they come from different resource types.
    val groups = mutableMapOf<String, VROpsGroup>()

    matchedResources.forEach { (resourceTypeConfiguration, resourceMap) ->
        resourceTypeConfiguration.groupConfigurations.forEach { groupConfiguration ->
            val groupType = VROpsGroupType(groupConfiguration.groupType.resourceKind)
            val unassignedKey = "$groupType::Unassigned"
            // An Unassigned group exists for every configured group type even if no resource falls
            // into it; its EQ rule matches resources whose property is literally "Unassigned",
            // which is the fallback value getGroupName produces.
            val unassignedGroup = groups.getOrPut(unassignedKey) { VROpsGroup(groupType, "Unassigned") }
            val unassignedProp = VROpsStringProperty(groupConfiguration.vROpsPropertyKey, "Unassigned")
            unassignedGroup.rules += (Rule(
                    resourceTypeConfiguration.vROps.type,
                    StringPropertyCondition(unassignedProp, CompareOperator.EQ)
            ))

            resourceMap.forEach { (vROpsResource, serviceNowResource) ->
                val vRopsProperty = serviceNowResource.getPropertyValue(groupConfiguration, associationTable)

                val key = groupType.toString() + "::" + vRopsProperty.stringValue
                val group = groups.getOrPut(key) { VROpsGroup(groupType, vRopsProperty.stringValue) }
                group.rules += (Rule(resourceTypeConfiguration.vROps.type, StringPropertyCondition(vRopsProperty)))
                group.addProperties(vROpsResource.properties)
            }
        }
    }
    return groups.values
}

fun DomainSpliceConfiguration.addHierarchyRules(groups: Collection<VROpsGroup>){
    // Each hierarchy maps every group type to the next entry, and the last entry maps to the
    // resource type itself; for example, [A, B] under type T gives A→B and B→T, and groupBy
    // collects children listed for A across several hierarchies into one list.
    resourceTypes.forEach { resourceTypeConfiguration ->
        val mapping = resourceTypeConfiguration.groupHierarchies.flatMap { hierarchies ->
            hierarchies.mapIndexed { index, groupType ->
                groupType to
                if (index + 1 >= hierarchies.size)
                    resourceTypeConfiguration.vROps.type
                else hierarchies[index + 1]
            }
        }.groupBy({ it.first }, { it.second })

        // Only groups whose type is returned by uniqueGroups() receive hierarchy rules, and a type
        // with no entry in the mapping gets no children.
        groups.filter { uniqueGroups().contains(it.type) }.forEach { group ->
            val childrenTypes = mapping[group.type] ?: emptyList()
            childrenTypes.filterNotNull().forEach { childType ->
                val key = "CMDB|${group.type.resourceKind}"
                // Only Container children get a rule, which matches when the child's
                // "CMDB|<resourceKind>" property contains the group name wrapped in "||", for
                // example "||Finance||".
                if (childType.adapterKind == "Container") {
                    group.rules += Rule(
                            childType,
                            StringPropertyCondition(VROpsStringProperty(key, "||${group.name}||"), CompareOperator.CONTAINS)
                    )
                }
            }
        }
    }
}

private fun getProperties(
        resourceType: ResourceTypeConfiguration,
        serviceNowResource: ServiceNowResource,
        associationTable: Map<String, ServiceNowReferencedTable>
): List<VROpsProperty>{
    return resourceType.groupConfigurations.map { serviceNowResource.getPropertyValue(it, associationTable) }
}

private fun ServiceNowResource.getPropertyValue(
        groupConfiguration: GroupConfiguration,
        associationTableByCiId: Map<String, ServiceNowReferencedTable>
): VROpsStringProperty {
    val groupName = this.getGroupName(groupConfiguration, associationTableByCiId)

    return VROpsStringProperty(groupConfiguration.vROpsPropertyKey, groupName)
}

private fun ServiceNowResource.getGroupName(
        groupConfiguration: GroupConfiguration,
        associationTableByCiId: Map<String, ServiceNowReferencedTable>
): String {
    // A missing association entry, or a JsonException or SysIdFormatException raised while reading
    // it, returns "Unassigned" at once and skips the column mapping below.
    val json = if (groupConfiguration.useAssocTable) {
        try {
            associationTableByCiId[this.sysId]?.json ?: return "Unassigned"
        } catch (e: JsonException) {
            return "Unassigned"
        } catch (e: SysIdFormatException) {
            return "Unassigned"
        }
    } else {
        this.json
    }

    val propertyToDigFor = groupConfiguration.serviceNowColumn
    // The configured column is used as a one-step path, and the result may be null when the column
    // is absent.
    val propertyString = json.safelyDigForString(listOf(propertyToDigFor))
    return mapColumnResult(groupConfiguration, propertyString)
}

// Blank or missing values fall back to "Unassigned"; boolean columns are mapped to the configured labels.
private fun mapColumnResult(groupConfiguration: GroupConfiguration, propertyString: String?): String {
    return if (groupConfiguration.booleanMapping != null) {
        if (propertyString.isNullOrBlank()) {
            "Unassigned"
        } else {
            val trueFalse = groupConfiguration.booleanMapping
            // toBoolean is true only for "true" in any letter case, so other non-blank text such
            // as "yes" or "1" gets the false label.
            if (propertyString.toBoolean()) trueFalse.trueValue else trueFalse.falseValue
        }
    } else if (propertyString.isNullOrBlank()) {
        "Unassigned"
    } else {
        propertyString
    }
}
