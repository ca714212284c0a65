package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.helper.findDuplicates
import com.garterel.domainsplice.model.vrops.IVROpsResourceType
import com.garterel.domainsplice.model.vrops.VROpsGroupType

/**
 * Hierarchy configuration information.
 */
class HierarchyConfiguration: ArrayList<VROpsGroupType>() {

    /**
     * Validate this hierarchy from the provided [resourceType].
     */
    fun validate(resourceType: ResourceTypeConfiguration)  {
        // Membership below compares resourceKind values, not whole VROpsGroupType objects.
        val vROpsGroupResourceKinds = resourceType.groupConfigurations.map { it.groupType.resourceKind }

        // Duplicates are reported before unknown group types, so a list with both faults fails on
        // duplicates first.
        val duplicates = findDuplicates(this)
        if (duplicates.isNotEmpty()) {
            throw HierarchyConfigurationException("Hierarchy contains duplicate groups: $duplicates.")
        }
        for (groupType in this) {
            if (groupType.resourceKind !in vROpsGroupResourceKinds) {
                throw HierarchyConfigurationException("Group type '${groupType.resourceKind}' from hierarchy is not specified in any 'groupTypes' objects.")
            }
        }
    }

}

/**
 * Validates that none of the provided hierarchies will create a cyclic relationship.
 *
 * A cyclic relationship is present if one hierarchy places a group type before another group type
 * while a different hierarchy places it after that same group type.
 *
 * @throws HierarchyConfigurationException
 */
fun validateHierarchiesNotCyclical(hierarchies: List<HierarchyConfiguration>) {
    //Maintain a map from a resource kind to the group types found before and after it.
    //All checking is based on ordering within the scope of each hierarchy.
    val applicableResourceTypesMap = LinkedHashMap<String, MutableMap<HierarchyPlacement, MutableSet<VROpsGroupType>>>()

    // The sets persist across all hierarchies, so an order given in one hierarchy is checked
    // against the orders in every later one.
    hierarchies.forEach { hierarchyConfiguration ->
        hierarchyConfiguration.forEachIndexed { index, groupType ->
            val parentChildMapForType = applicableResourceTypesMap.getOrPut(groupType.resourceKind) { LinkedHashMap() }
            // Both sets are created up front so the !! lookups below cannot fail.
            if(!parentChildMapForType.containsKey(HierarchyPlacement.BEFORE)) {
                parentChildMapForType[HierarchyPlacement.BEFORE] = LinkedHashSet()
            }
            if(!parentChildMapForType.containsKey(HierarchyPlacement.AFTER)) {
                parentChildMapForType[HierarchyPlacement.AFTER] = LinkedHashSet()
            }

            hierarchyConfiguration.forEach {
                // indexOf returns the first occurrence, so a type repeated within one hierarchy is
                // compared by its first position.
                if(hierarchyConfiguration.indexOf(it) < index) {//If we are a descendant
                    if(it in parentChildMapForType[HierarchyPlacement.AFTER]!!) {//That already have us as a parent
                        throwCyclicRelationshipException(it, hierarchyConfiguration[index])
                    }
                    parentChildMapForType[HierarchyPlacement.BEFORE]!!.add(it)//Add the parent
                }
                if(hierarchyConfiguration.indexOf(it) > index) {//If we are a parent
                    // Example: with [A, B] then [B, A], the first hierarchy puts A in B's BEFORE
                    // set; in the second A follows B, so this throws.
                    if(it in parentChildMapForType[HierarchyPlacement.BEFORE]!!) {//That already have us in a descendant
                        throwCyclicRelationshipException(it, hierarchyConfiguration[index])
                    }
                    parentChildMapForType[HierarchyPlacement.AFTER]!!.add(it)//Add the child
                }
            }
        }
    }
}

//Helper function to throw this exception
private fun throwCyclicRelationshipException(member1: IVROpsResourceType, member2: IVROpsResourceType): Nothing {
    throw HierarchyConfigurationException("Cyclic relationship detected with '${member1.resourceKind}' and '${member2.resourceKind}'.")
}

private enum class HierarchyPlacement {
    BEFORE,
    AFTER
}
