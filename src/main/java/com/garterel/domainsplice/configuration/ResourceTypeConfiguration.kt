/*
 * Holds one mapping between an Aria Operations resource type and a ServiceNow resource type, and
 * checks it in a fixed order. The order is: identifier mappings, group uniqueness, hierarchies,
 * and then each group's columns through the supplied resolver. Failures are rethrown as
 * ResourceConfigurationException with both types attached. The exception is errors from the final
 * per-group validation, which propagate unchanged.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.helper.MetadataForValidation
import com.garterel.domainsplice.helper.findDuplicates
import com.garterel.domainsplice.model.servicenow.ElementMetadata
import com.garterel.domainsplice.model.servicenow.TableMetadata
import com.fasterxml.jackson.annotation.JsonProperty

data class ResourceTypeConfiguration(val vROps: VROpsResourceConfig,
                                     val serviceNow: ServiceNowResourceConfig,
                                     val identifierMapping: List<IdentifierMapping>,
                                     @JsonProperty("groupTypes") val groupConfigurations: List<GroupConfiguration> = emptyList(),
                                     val groupHierarchies: List<HierarchyConfiguration> = emptyList()) {
    suspend fun validate(metadataForValidation: MetadataForValidation, columnResolver: suspend (TableMetadata, String) -> ElementMetadata) {
        // An empty mapping is rejected before any other check runs.
        if (identifierMapping.isEmpty()) {
            throw ResourceConfigurationException(vROps.type, serviceNow.type, "Identifier mapping cannot be empty.")
        }
        try {
            for (identifierMapping in identifierMapping) {
                identifierMapping.validate(metadataForValidation)
            }
        } catch(e: ConfigurationException) {
            // Only ConfigurationException is wrapped here; any other exception escapes as-is. A
            // null message gets a fallback text.
            throw ResourceConfigurationException(vROps.type, serviceNow.type, e.message ?: "Unknown Exception caught when validating identifier mapping.")
        }
        // Duplicate groups are rejected before hierarchies are checked.
        validateGroups()
        validateHierarchies()
        for (groupConfiguration in groupConfigurations) {
            groupConfiguration.validate(metadataForValidation.tableMetadata, columnResolver)
        }
    }

    @Throws(ResourceConfigurationException::class)
    internal fun validateHierarchies() {
        try {
            for (hierarchy in this.groupHierarchies) {
                hierarchy.validate(this)
            }
            validateAllGroupsInHierarchy()
        } catch(e: Exception) {
            throw ResourceConfigurationException(vROps.type, serviceNow.type, e.message ?: "Unknown Exception")
        }
    }

    /**
     * Each group type must appear as a resourceKind in at least one hierarchy. For example, a
     * group type used by no hierarchy fails.
     */
    private fun validateAllGroupsInHierarchy() {
        for (groupConfig in groupConfigurations) {
            if (groupHierarchies.none {
                it.map { config -> config.resourceKind }.contains(groupConfig.vROpsGroupType)
            }) throw HierarchyConfigurationException("Group type '${groupConfig.vROpsGroupType}' is not used by any hierarchy.")
        }
    }
    internal fun validateGroups() {
        // Any repeated group type makes the result non-empty and rejects the configuration.
        val duplicateGroups = findDuplicates(groupConfigurations.map { it.vROpsGroupType })
        if (duplicateGroups.isNotEmpty()) throw ResourceConfigurationException(vROps.type, serviceNow.type, "Found multiple groups with the same Aria Operations Group Type: $duplicateGroups")

        // The same rule applies to ServiceNow columns: two groups may not map to one column.
        val duplicateColumnMappings = findDuplicates(groupConfigurations.map{ it.serviceNowColumn })
        if (duplicateColumnMappings.isNotEmpty()) throw ResourceConfigurationException(vROps.type, serviceNow.type, "Found multiple groups with the same ServiceNow Column: $duplicateColumnMappings")
    }
}
