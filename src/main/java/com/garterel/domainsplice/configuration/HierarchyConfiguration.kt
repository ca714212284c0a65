package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.helper.findDuplicates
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
        val vROpsGroupResourceKinds = resourceType.groupConfigurations.map { it.vROpsGroupType_2.resourceKind }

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
