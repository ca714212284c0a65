package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.CmdbSyncBuiltInClassConfigurationException
import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.configuration.customtrees.CustomSyncDataColumn
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.getMetadataForValidation
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * An extension of [AbstractCmdbCiSyncClass] representing a class which is "built in" to the integration.
 * Any additional columns are added onto the list of columns as "additionalColumns", replacing any
 * built-in data columns which target the same CMDB column.
 *
 * @property additionalColumns the list of [CustomSyncDataColumn]s specified for the
 * [BuiltInCmdbSyncClass] - will be added onto the list of columns
 */
class BuiltInCmdbSyncClass(
    classIdentifier: String,
    resourceType: SyncedResourceType,
    resourceMatchIds: List<CmdbSyncIdColumn>,
    dataColumns: List<CmdbSyncDataColumn>,
    relationships: List<AbstractCmdbRelationship>,
    additionalVROpsPropertiesToCollect: List<String> = emptyList(),
    resourceFilter: (VROpsResource, MatchedResources) -> Boolean = { _, _ -> true }
): AbstractCmdbCiSyncClass(classIdentifier, resourceType, resourceMatchIds, dataColumns, relationships, additionalVROpsPropertiesToCollect, resourceFilter) {

    // Set only by initialize; calling validate before initialize throws
    // UninitializedPropertyAccessException.
    private lateinit var additionalColumns: List<CustomSyncDataColumn>

    /**
     * Initializes the Built-In Definition.  Any built-in data columns targeting the same CMDB column as
     * an added column are replaced by the added column.  Then initializes the sync class for the resourceType.
     */
    fun initialize(
        tree: CmdbSyncTree,
        metadataByType: Map<ServiceNowResourceType, ObjectNode>,
        sysIdToRelationshipType: Map<String, String>,
        classToSuperClass: Map<String, String>,
        additionalColumnsToCollect: List<CustomSyncDataColumn>,
        logger: SimpleLogger?
    ){
        val additionalCiColumns = additionalColumnsToCollect.map { it.cmdbColumn }
        // Matched on cmdbColumn alone, e.g. an added column targeting "name" drops every built-in
        // data column whose cmdbColumn is "name", while built-in columns for other CMDB columns
        // stay.
        val overriddenDataColumns = this.dataColumns.filter { additionalCiColumns.contains(it.cmdbColumn) }
        this.columns.removeAll(overriddenDataColumns)
        this.additionalColumns = additionalColumnsToCollect
        this.columns.addAll(additionalColumnsToCollect)
        try {
            // Runs after the column list is rewritten, so the sync class is set up with the added
            // columns in place of the overridden ones.
            initializeSyncClass(tree, metadataByType, sysIdToRelationshipType, classToSuperClass, logger)
        } catch (e: ConfigurationException){
            // Only the message is carried over, now tagged with this class's resource type.
            throw CmdbSyncBuiltInClassConfigurationException(
                syncedType = this.resourceType,
                rawMessage = e.localizedMessage
            )
        }

    }

    /**
     * Validates each of the [additionalColumns].
     */
    suspend fun validate(
        serviceNowClient: ServiceNowClient,
        vROpsClient: VROpsClient,
        logger: SimpleLogger?
    ){
        // Fetched once and shared by every added column.
        val metadataForValidation = getMetadataForValidation(
            serviceNowResourceType = this.resourceType.serviceNow,
            vrOpsResourceType = this.resourceType.vROps,
            serviceNowClient = serviceNowClient,
            vROpsClient = vROpsClient,
            logger = logger
        )

        // Only the added columns are checked here; built-in columns are not. The first failing
        // column stops the loop.
        additionalColumns.forEach { column -> column.validate(this.resourceType, metadataForValidation) }
    }
}
