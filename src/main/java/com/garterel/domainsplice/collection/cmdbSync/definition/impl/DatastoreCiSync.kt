package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationshipType
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncDataColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncIdColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.datastoreSyncedType
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.garterel.domainsplice.configuration.SyncFieldType

/**
 * The datacenter sync uses this string as a relationship target, with dependentIdentifierForChild set. Renaming
 * it changes that link.
 */
const val DATASTORE_IDENTIFIER = "builtInDatastore"

/** CMDB Sync for Datastores associated with VMware instances */
fun datastoreCiSync(): BuiltInCmdbSyncClass {
    // cmdb_ci_vcenter_datacenter - Datacenter
    // cmdb_ci_vcenter_datastore - Datastore
    // cmdb_ci_vmware_instance - Virtual Machine
    // cmdb_ci_esx_server - HostSystem
    val vcenterParentId = "VMEntityVCID"
    // entityMorId is used for both the object_id key and the morid data column.
    val entityMorId = "VMEntityObjectID"

    // vcenter_uuid is the vCenter filter with isCmdbIdentifier false, matching the cluster sync.
    // Capacity is read as a property but free space as a metric, and summary|path is stored in the
    // url column. The datastore relates to hosts through USED_BY_USES and to virtual machines
    // through PROVIDES_STORAGE_FOR_STORED_ON.
    return BuiltInCmdbSyncClass(
        DATASTORE_IDENTIFIER, datastoreSyncedType,

        listOf(
            // Aria Operations Column name    // ServiceNow Column name
            CmdbSyncIdColumn(
                ResourceMatchType.IDENTIFIER, entityMorId, "object_id",
                isCmdbIdentifier = true
            ),
            CmdbSyncIdColumn(
                ResourceMatchType.IDENTIFIER, vcenterParentId, "vcenter_uuid",
                isVcenterFilter = true, isCmdbIdentifier = false
            )
        ),

        listOf(
            // Aria Operations field name                       // ServiceNow Column
            CmdbSyncDataColumn(
                SyncFieldType.IDENTIFIER,
                "VMEntityName", "name",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.STATIC_STRING,
                "VMwareTVS", "discovery_source",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.IDENTIFIER,
                entityMorId, "morid",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "summary|accessible", "accessible",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "summary|parentVcenter", "vcenter_ref",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "summary|type", "type",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "summary|diskCapacity", "capacity",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.METRIC,
                "diskspace|freespace", "freespace",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "summary|path", "url",
                isCmdbIdentifier = false
            )
        ),

        // Relationships:
        listOf(
            CmdbRelationship(
                HOST_SYSTEM_IDENTIFIER,
                CmdbRelationshipType.USED_BY_USES
            ),
            CmdbRelationship(
                VIRTUAL_MACHINE_IDENTIFIER,
                CmdbRelationshipType.PROVIDES_STORAGE_FOR_STORED_ON
            )
        )
    )
}
