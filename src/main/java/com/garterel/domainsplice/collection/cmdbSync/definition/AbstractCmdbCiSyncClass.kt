/*
 * Holds the sync definition for one resource type: its identifier columns, data columns and
 * relationships to other classes. The constructor rejects definitions where two columns share a
 * CMDB column or more than one id column is the vCenter UUID filter. Match ids are built from
 * either a vROps resource or a ServiceNow resource by pairing each id column's CMDB column with
 * the resource's value. initializeSyncClass prunes columns that are absent from the ServiceNow
 * class metadata, then initializes the remaining columns and every relationship. isCmdbIdentifier
 * answers whether the class's identification rules reference a column.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.createMatchId
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * resourceFilter defaults to accepting every resource.
 */
open class AbstractCmdbCiSyncClass(
    val classIdentifier: String,
    val resourceType: SyncedResourceType,
    val resourceMatchIds: List<CmdbSyncIdColumn>,
    dataColumns: List<CmdbSyncDataColumn>,
    val relationships: List<AbstractCmdbRelationship>,
    val additionalVROpsPropertiesToCollect: List<String> = listOf(),
    val resourceFilter: (VROpsResource, MatchedResources) -> Boolean = { _, _ -> true }
) {
    // This is a mutable copy of the constructor argument, so initialization can drop columns
    // without touching the caller's list.
    val dataColumns = dataColumns.toMutableList()
    // This initializer reads the constructor parameter, not the property above. It is a separate
    // list with data columns first, then id columns, so removals must be applied to both lists.
    val columns = (dataColumns + resourceMatchIds).toMutableList()

    init {
        //ensure no CMDB column is referenced by more than one column definition
        val columnsByCmdbColumn = columns.groupBy { it.cmdbColumn }
        // For example, two definitions that both map to "name" form a group of size 2, and the
        // exception lists [name].
        if(columnsByCmdbColumn.any { it.value.size > 1 }) {
            throw ConfigurationException(
                "CMDB Sync Class for '$resourceType' contains multiple column definitions which reference the following ${"column(s) in the CMDB. Remove any duplicates. ${columnsByCmdbColumn.filter { it.value.size > 1 }
                    .map { it.key }}"}"
            )
        }

        val vcenterUuidFilters = resourceMatchIds.filter { it.isVcenterUuidFilter }
        // Either zero or one id column may be flagged as the filter.
        if(vcenterUuidFilters.size > 1) {
            throw ConfigurationException("CMDB Sync Class for '$resourceType' contains multiple fields marked as the vCenter UUID to be used for the filter. Only one can be used oer Sync class.")
        }
    }

    fun getChildRelationshipsToClass(tree: CmdbSyncTree, type: VROpsResourceType, dependentIdentifierForParent: Boolean = false): List<AbstractCmdbRelationship> {
        // Each relationship's child class is resolved through the tree, and its vROps type is
        // compared with the requested type.
        val relationsForChildType = relationships.filter { tree.getCiClassByIdentifier(it.childClassIdentifier).resourceType.vROps == type }

        // When the flag is set, all matching relationships are returned if at least one of them is
        // marked dependent. With A (marked) and B (unmarked) to the same type, the result is [A,
        // B]; with only B, it is empty.
        return if(dependentIdentifierForParent) {
            if(relationsForChildType.any { it.dependentIdentifierForParent }) {
                relationsForChildType
            } else {
                emptyList()
            }
        } else {
            relationsForChildType
        }
    }

    // For each id column, the configuration chooses which vROps field to read. A missing or blank
    // value exits the whole method with null through a non-local return, so a partial id is never
    // built. Pairs are passed to createMatchId in resourceMatchIds order.
    fun createResourceMatchId(vROpsResource: VROpsResource, cmdbSyncConfiguration: CmdbSyncConfiguration, logger: SimpleLogger?): String? {
        return this.resourceMatchIds.map { idColumn ->
            val fieldToRetrieve = idColumn.vropsFieldCondition(cmdbSyncConfiguration)
            val columnValue = vROpsResource.getFieldForResourceMatchType(idColumn.vropsDataType, fieldToRetrieve)?.stringValue
            if(columnValue.isNullOrBlank()) {
                logger?.warn("Could not get identifier ${idColumn.vropsDataType} $fieldToRetrieve from VROpsResource. This will affect resource matching.")
                return null
            }
            idColumn.cmdbColumn to columnValue
        }.createMatchId()
    }

    // This reads each id column straight from the ServiceNow JSON by its CMDB column name. A
    // JsonException or null value makes the whole id null.
    fun createResourceMatchId(serviceNowResource: ServiceNowResource, logger: SimpleLogger?): String? {
        return this.resourceMatchIds.map { idColumn ->
            val columnValue = try {
                serviceNowResource.json.dig(idColumn.cmdbColumn).asString()
            } catch (e: JsonException) {
                logger?.warnAndDebug("Could not get identifier ${idColumn.cmdbColumn} from ServiceNowResource. This will affect resource matching: ${e.message}", e)
                null
            } ?: return null
            idColumn.cmdbColumn to columnValue
        }.createMatchId()
    }



    //region CmdbCIClassInitialization

    protected fun initializeSyncClass(
        tree: CmdbSyncTree,
        metadataByType: Map<ServiceNowResourceType, ObjectNode>,
        sysIdToRelationshipType: Map<String, String>,
        classToSuperClass: Map<String, String>,
        logger: SimpleLogger?
    ) {
        // Metadata is looked up by the ServiceNow side of the resource type.
        val metadata: ObjectNode = metadataByType[this.resourceType.serviceNow] ?:
            throw ConfigurationException("Could not get metadata to initialize the Built-In Sync Class.")
        val columnsToRemove = getColumnsToRemove(metadata)

        // Id columns cannot be dropped because matching depends on them. The exception is thrown
        // before any column is removed.
        val removedIds = columnsToRemove.filterIsInstance<CmdbSyncIdColumn>()
        if(removedIds.isNotEmpty())
            throw ConfigurationException("Columns ${removedIds.map { it.cmdbColumn }} did not return metadata in the CMDB and are used as mappers between the CMDB and Aria Operations. If this is a custom tree, remove this column and select other mappers. If this is a built-in tree, add contact VMware support.")

        if(columnsToRemove.isNotEmpty())
            logger?.warn("The following $resourceType columns did not return metadata in the CMDB: ${columnsToRemove.map { it.cmdbColumn }}. These columns cannot be synced to the CMDB.")
        columnsToRemove.forEach {
            this.columns.remove(it)
            this.dataColumns.remove(it)
        }

        // The when covers the two column subtypes; any other column type is skipped.
        this.columns.forEach {
            when(it) {
                is CmdbSyncIdColumn -> it.initCmdbIdentifier(metadata)
                is CmdbSyncDataColumn -> it.initCmdbIdentifier(metadata)
            }
        }

        this.relationships.forEach {
            it.initRelationInfo(
                tree,
                this.resourceType,
                metadata,
                metadataByType,
                sysIdToRelationshipType,
                classToSuperClass
            )
        }
    }

    //returns the columns whose CMDB attribute is missing from the metadata
    private fun getColumnsToRemove(metadata: ObjectNode): List<CmdbSyncColumn> {
        // This collects the "element" name of each entry under result.attributes and skips entries
        // without one. If that path is missing the list is empty, so every column counts as
        // missing. Example: attributes [name, ip_address] with columns name and serial_number
        // removes serial_number.
        val knownAttributes = try {
            metadata.asDocumentRoot().dig("result", "attributes").asJsonArray().mapNotNull {
                try {
                    it.asJsonObject().dig("element").asString()
                } catch(e: JsonException) {
                    null
                }
            }
        } catch(e: JsonException){
            listOf<String>()
        }

        return this.columns.filterNot { col -> knownAttributes.contains(col.cmdbColumn) }
    }

    //endregion CmdbCIClassInitialization

}


/**
 * Returns true when any rule's comma-separated "attributes" string contains cmdbColumn as an exact
 * piece. Split does not trim, so "name, ip" yields " ip", which does not match "ip". Rules that
 * fail to parse are skipped.
 */
internal fun isCmdbIdentifier(
    classMetadata: ObjectNode,
    cmdbColumn: String
): Boolean {
    try {
        classMetadata.asDocumentRoot().dig("result", "identification_rules", "identifiers").asJsonArray().forEach { rule ->
            try {
                val referencedIdentifiers =
                    rule.asJsonObject().dig("attributes").asString().split(",")

                if (referencedIdentifiers.contains(cmdbColumn)) return true
            }catch (e: JsonException) {
                //let this fall to the next rule as it is safely ignored
            }
        }
    } catch (e: JsonException) {
        // This path is taken when result.identification_rules.identifiers is absent or is not an
        // array.
        return false // Cant find results or identification rules
    }
    return false
}
