/*
 * Turns a user-defined CMDB sync class, read with Jackson property names, into the arguments of
 * AbstractCmdbCiSyncClass and checks it. The constructor derives the synced resource type, id
 * columns, data columns, relationships, filter fields and an inclusion predicate from the
 * configuration. initialize runs base initialization against a sync tree and ServiceNow metadata,
 * and validate checks references against live vROps and ServiceNow instances. Both rethrow
 * configuration errors as CmdbSyncCustomClassConfigurationException tagged with the resource type.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.definition.SyncedResourceType
import com.garterel.domainsplice.configuration.CmdbSyncCustomClassConfigurationException
import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.configuration.IdentifierMapping
import com.garterel.domainsplice.configuration.ServiceNowResourceConfig
import com.garterel.domainsplice.configuration.VROpsResourceConfig
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.getMetadataForValidation
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Each identifier mapping becomes one CustomSyncIdColumn pairing a vROps id type and field with a
 * ServiceNow column. The filter's condition fields are passed on; with no filter the predicate
 * accepts every resource, otherwise it defers to the filter and ignores the matched resources.
 */
class CustomSyncClass(
    classIdentifier: String,
    vROps: VROpsResourceConfig,
    serviceNow: ServiceNowResourceConfig,
    private val identifierMapping: List<IdentifierMapping>,
    @JsonProperty("dataColumns")
    private val customDataColumns: List<CustomSyncDataColumn> = emptyList(),
    @JsonProperty("relationships")
    private val customRelationships: List<CustomSyncRelationship> = emptyList(),
    private val propertyFilter: CustomSyncPropertyFilter? = null
) : AbstractCmdbCiSyncClass(
    classIdentifier,
    SyncedResourceType(vROps.type, serviceNow.type),
    identifierMapping.map { CustomSyncIdColumn(it.vropsId.type, it.vropsId.field, it.serviceNowId.column) },
    customDataColumns,
    customRelationships,
    propertyFilter?.conditions?.map { it.vropsField } ?: emptyList(),
    if (propertyFilter == null) {
        { _: VROpsResource, _: MatchedResources -> true }
    } else {
        { resource: VROpsResource, _: MatchedResources -> propertyFilter.shouldIncludeResource(resource) }
    }
) {
    // Equality covers resource type, identifier mapping, columns, relationships and filter but not
    // classIdentifier, so classes differing only in identifier compare equal.
    override fun equals(other: Any?): Boolean {
        if (other !is CustomSyncClass) return false
        return other.resourceType == this.resourceType &&
                other.identifierMapping == this.identifierMapping &&
                other.customDataColumns == this.customDataColumns &&
                other.customRelationships == this.customRelationships &&
                other.propertyFilter == this.propertyFilter
    }

    internal fun initialize(
        tree: CmdbSyncTree,
        metadataByType: Map<ServiceNowResourceType, ObjectNode>,
        sysIdToRelationshipType: Map<String, String>,
        classToSuperClass: Map<String, String>,
        logger: SimpleLogger?
    ) {
        // Errors from base initialization are rethrown carrying this class's resource type,
        // keeping only the original message.
        try {
            super.initializeSyncClass(
                tree,
                metadataByType,
                sysIdToRelationshipType,
                classToSuperClass,
                logger
            )
        } catch (e: ConfigurationException) {
            throw CmdbSyncCustomClassConfigurationException(resourceType, e.localizedMessage)
        }
    }

    /**
     * Deep validation, validating the references to vROps and ServiceNow instances.
     */
    suspend fun validate(vROpsClient: VROpsClient, serviceNowClient: ServiceNowClient, logger: SimpleLogger?) {
        try {
            // Metadata is fetched before any check, so errors from fetching surface ahead of the
            // empty-mapping check.
            val metadataForValidation = getMetadataForValidation(
                resourceType.serviceNow,
                resourceType.vROps,
                serviceNowClient,
                vROpsClient,
                logger
            )

            if (resourceMatchIds.isEmpty()) {
                throw CmdbSyncCustomClassConfigurationException(resourceType, "Identifier mapping cannot be empty.")
            }

            // Checks run in this order and stop at the first failure: identifier mappings, data
            // columns, then the optional property filter; relationships are not checked here.
            identifierMapping.forEach { it.validate(metadataForValidation) }
            customDataColumns.forEach { it.validate(resourceType, metadataForValidation) }
            propertyFilter?.validate(metadataForValidation.vROpsStatMetadata, logger)
        } catch (e: ConfigurationException) {
            // Already-tagged exceptions pass through unchanged so they are not wrapped twice;
            // other configuration errors gain the resource type.
            if (e is CmdbSyncCustomClassConfigurationException) throw e else {
                throw CmdbSyncCustomClassConfigurationException(resourceType, e.localizedMessage)
            }
        }
    }
}
