package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.collection.cmdbSync.helpers.mapRelationTypeBySysId
import com.garterel.domainsplice.configuration.CmdbSyncConfigurationException
import com.garterel.domainsplice.configuration.CmdbSyncCustomClassConfigurationException
import com.garterel.domainsplice.configuration.CmdbSyncInvalidAdditionalColumnsException
import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.configuration.customtrees.CustomSyncDataColumn
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * An extension of [CmdbSyncTree] which groups the built-in sync classes into a single tree.
 *
 * @param treeName the name to assign the [BuiltInCmdbSyncTree] for internal identification
 * @param builtInSyncClasses the list of [BuiltInCmdbSyncClass]es organized by
 * the tree
 * @param discoverySettings the [CmdbDiscoverySettings] specified for the whole integration
 */
open class BuiltInCmdbSyncTree(
    treeName: String,
    private val builtInSyncClasses: List<BuiltInCmdbSyncClass>,
    discoverySettings: CmdbDiscoverySettings?
): CmdbSyncTree(
    treeName = treeName,
    syncClasses = builtInSyncClasses,
    discoverySettings = discoverySettings
) {

    /**
     * Initializes the [BuiltInCmdbSyncClass]es contained within this [BuiltInCmdbSyncTree] with the
     * ServiceNow metadata of each class and the relationship types by sys id.
     */
    suspend fun initialize(
        serviceNowClient: ServiceNowClient,
        classToSuperClass: Map<String, String>,
        logger: SimpleLogger?,
        additionalColumnsPerClass: Map<String, List<CustomSyncDataColumn>>
    ){
        val metadataByClass = mutableMapOf<ServiceNowResourceType, ObjectNode>()
        // Metadata for every class is fetched before any class is initialized, because each class
        // receives the whole map rather than only its own type. Classes sharing a ServiceNow type
        // fetch it again, and the later result overwrites the earlier one.
        syncClasses.forEach { currentClass ->
            val snResourceType = currentClass.resourceType.serviceNow
            metadataByClass[snResourceType] = serviceNowClient.getMetadataForClass(snResourceType)
        }
        // Fetched once for the whole tree and handed to every class.
        val sysIdToRelationshipType = serviceNowClient.mapRelationTypeBySysId(logger)
        this.builtInSyncClasses.forEach { builtInClass ->
            val additionalColumnsForClass = additionalColumnsPerClass[builtInClass.classIdentifier] ?: emptyList()

            builtInClass.initialize(this, metadataByClass, sysIdToRelationshipType, classToSuperClass, additionalColumnsForClass, logger)
        }
    }

    /**
     * Validates each of the [BuiltInCmdbSyncClass]es contained within this [BuiltInCmdbSyncTree], breaking on
     * first failure.
     */
    suspend fun validate(vROpsClient: VROpsClient,
                         serviceNowClient: ServiceNowClient,
                         logger: SimpleLogger?){
        // Stops at the first failing class; later classes are left unvalidated.
        syncClasses.forEach { cmdbClass ->
            if (cmdbClass is BuiltInCmdbSyncClass) {
                try {
                    cmdbClass.validate(serviceNowClient, vROpsClient, logger)
                } catch (e: CmdbSyncCustomClassConfigurationException){
                    throw CmdbSyncInvalidAdditionalColumnsException(
                        classIdentifier = cmdbClass.classIdentifier,
                        message = e.rawMessage
                    )
                } catch (e: ConfigurationException){
                    throw CmdbSyncInvalidAdditionalColumnsException(
                        classIdentifier = cmdbClass.classIdentifier,
                        message = e.localizedMessage
                    )
                }
            }
            else {
                // Any sync class that is not a BuiltInCmdbSyncClass fails validation of the whole
                // tree.
                throw CmdbSyncConfigurationException(
                    message = "Built-In Sync class for ${cmdbClass.classIdentifier} is not valid."
                )
            }
        }
    }

}
