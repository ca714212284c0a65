package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationshipType
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncDataColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncIdColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.datacenterSyncedType
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.garterel.domainsplice.configuration.SyncFieldType

/**
 * Used as a relationship target key, like the other built-in identifiers, so it must stay unique.
 */
const val DATACENTER_IDENTIFIER = "builtInDatacenter"

/** CMDB Sync for VMware datacenters */
fun datacenterCiSync(): BuiltInCmdbSyncClass {
    // cmdb_ci_vcenter_datacenter - Datacenter
    // cmdb_ci_vcenter_datastore - Datastore
    // cmdb_ci_vmware_instance - Virtual Machine
    // cmdb_ci_esx_server - HostSystem
    val vcenterParentId = "VMEntityVCID"
    // entityMorId feeds both the object_id key and the morid data column.
    val entityMorId = "VMEntityObjectID"

    // Unlike the cluster and datastore syncs, vcenter_uuid here sets isCmdbIdentifier to true, and
    // the name column leaves it at its default. Only the cluster and datastore
    // relationships are marked dependentIdentifierForChild. Virtual machines and hosts get CONTAINS_CONTAINED_BY
    // without that flag.
    return BuiltInCmdbSyncClass(
        DATACENTER_IDENTIFIER, datacenterSyncedType,

        listOf(
            // Aria Operations Column name    // ServiceNow Column name
            CmdbSyncIdColumn(
                ResourceMatchType.IDENTIFIER, entityMorId, "object_id",
                isCmdbIdentifier = true
            ),
            CmdbSyncIdColumn(
                ResourceMatchType.IDENTIFIER, vcenterParentId, "vcenter_uuid",
                isVcenterFilter = true, isCmdbIdentifier = true
            )
        ),

        listOf(
            // Aria Operations field name                       // ServiceNow Column
            CmdbSyncDataColumn(
                SyncFieldType.IDENTIFIER,
                "VMEntityName", "name"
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
                "summary|parentVcenter", "vcenter_ref",
                isCmdbIdentifier = false
            )
        ),

        // Relationships:
        listOf(
            CmdbRelationship(
                CLUSTER_IDENTIFIER,
                CmdbRelationshipType.CONTAINS_CONTAINED_BY,
                dependentIdentifierForChild = true
            ),
            CmdbRelationship(
                DATASTORE_IDENTIFIER,
                CmdbRelationshipType.CONTAINS_CONTAINED_BY,
                dependentIdentifierForChild = true
            ),
            CmdbRelationship(
                VIRTUAL_MACHINE_IDENTIFIER,
                CmdbRelationshipType.CONTAINS_CONTAINED_BY
            ),
            CmdbRelationship(
                HOST_SYSTEM_IDENTIFIER,
                CmdbRelationshipType.CONTAINS_CONTAINED_BY
            )
        )
    )
}
