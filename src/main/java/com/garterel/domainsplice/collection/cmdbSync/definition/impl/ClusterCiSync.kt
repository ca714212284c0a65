/*
 * Builds the built-in sync definition that maps Aria Operations cluster resources onto ServiceNow
 * vCenter cluster CIs. clusterCiSync assembles a BuiltInCmdbSyncClass from the CLUSTER_IDENTIFIER
 * key, the shared clusterSyncedType pairing, and three lists in order: identifier columns, data
 * columns and relationships. Each call returns a new definition object. The field keys are fixed
 * literals, so changing a key changes which Aria Operations value fills the CMDB column. The one
 * relationship names the host system sync by its identifier string, not by an object reference.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationshipType
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncDataColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncIdColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.clusterSyncedType
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.garterel.domainsplice.configuration.SyncFieldType

/**
 * The datacenter sync names this string as a CONTAINS_CONTAINED_BY target with
 * dependentIdentifierForChild set, so renaming it breaks that link unless both places change
 * together.
 */
const val CLUSTER_IDENTIFIER = "builtInCluster"

/** CMDB Sync for VMware clusters */
fun clusterCiSync(): BuiltInCmdbSyncClass {
    // Read as an identifier of the resource to fill vcenter_uuid, the column marked as the vCenter
    // filter. The datacenter and datastore syncs use the same key literal.
    val vcenterParentId = "VMEntityVCID"
    // This key is used twice: as the object_id CMDB identifier and as the morid data column, so
    // both CMDB columns get the same value and a change here moves both. The ID column matches it
    // through ResourceMatchType.IDENTIFIER, while the data column reads it through
    // SyncFieldType.IDENTIFIER.
    val entityMorId = "VMEntityObjectID"

    // Two identifier columns are used: object_id is the CMDB identifier key, and vcenter_uuid is
    // the vCenter filter with isCmdbIdentifier false.
    // "VMwareTVS" is written as a fixed value into discovery_source. Host counts and capacities
    // come from metrics, while DRS settings come from properties. Clusters relate to hosts through
    // MEMBERS_MEMBER_OF.
    return BuiltInCmdbSyncClass(
        CLUSTER_IDENTIFIER, clusterSyncedType,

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
                SyncFieldType.METRIC,
                "summary|number_running_hosts", "effectivehosts",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "summary|parentVcenter", "vcenter_ref",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.METRIC,
                "summary|total_number_hosts", "numhosts",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.METRIC,
                "cpu|haTotalCapacity_average", "totalcpu",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.METRIC,
                "mem|totalCapacity_average", "totalmemory",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.METRIC,
                "cpu|corecount_provisioned", "numcpucores",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "configuration|drsConfig|defaultVmBehavior", "drs_behavior",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "configuration|drsconfig|enabled", "drs_enabled",
                isCmdbIdentifier = false
            ),
            CmdbSyncDataColumn(
                SyncFieldType.PROPERTY,
                "configuration|drsConfig|vmotionRate", "drs_vmotion_rate",
                isCmdbIdentifier = false
            )
        ),

        // Relationships:
        listOf(
            CmdbRelationship(
                HOST_SYSTEM_IDENTIFIER,
                CmdbRelationshipType.MEMBERS_MEMBER_OF
            )
        )
    )
}
