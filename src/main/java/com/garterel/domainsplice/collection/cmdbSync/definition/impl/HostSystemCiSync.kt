/*
 * Builds the host system sync class, mapping host system resources to CMDB rows. Two ID columns
 * pick the row and the vCenter. An ordered list of data columns fills the named CMDB fields from
 * identifiers, properties, one metric and one fixed string. The function builds a new class each
 * time it is called.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncDataColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncIdColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncNumericConversion
import com.garterel.domainsplice.collection.cmdbSync.definition.hostSystemSyncedType
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.garterel.domainsplice.configuration.SyncFieldType.*

const val HOST_SYSTEM_IDENTIFIER = "builtInHostSystem"

/**
 * Builds the host system sync class. Rows are matched on object_id and vcenter_uuid, and
 * vcenter_uuid is the vCenter filter. The list of relationships is empty. The
 * vCenter class looks up host systems under HOST_SYSTEM_IDENTIFIER, so that constant must stay in
 * step with it.
 */
fun hostSystemCiSync(): BuiltInCmdbSyncClass {
    // Arguments follow the same order as in vCenterCiSync: identifier, synced type, ID columns,
    // data columns, relationships. hardware|vendorModel is read twice, filling both asset and
    // model_id. cpu_speed passes hz through unconverted. discovery_source is always the literal
    // VMwareTVS, whatever the resource holds. Only ram has a conversion, which divides by 1024.
    // For example, a memorySize of 16777216 becomes 16384. disk_space is the only METRIC column.
    // All the others read properties or identifiers.
    return BuiltInCmdbSyncClass(
            HOST_SYSTEM_IDENTIFIER,
            hostSystemSyncedType,
            listOf(
                    CmdbSyncIdColumn(ResourceMatchType.IDENTIFIER, "VMEntityObjectID", "object_id", isCmdbIdentifier = true),
                    CmdbSyncIdColumn(ResourceMatchType.IDENTIFIER, "VMEntityVCID", "vcenter_uuid", isVcenterFilter = true, isCmdbIdentifier = true)
            ),
            listOf(
                    // CMDB Columns
                    CmdbSyncDataColumn(IDENTIFIER, "VMEntityName", "name"),
                    CmdbSyncDataColumn(PROPERTY, "hardware|vendorModel", "asset"),
                    CmdbSyncDataColumn(PROPERTY, "runtime|connectionState", "connection_state"),
                    CmdbSyncDataColumn(PROPERTY, "summary|hostuuid", "correlation_id"),
                    CmdbSyncDataColumn(PROPERTY, "hardware|cpuInfo|numCpuCores", "cpu_core_count"),
                    CmdbSyncDataColumn(PROPERTY, "hardware|cpuInfo|numCpuPackages", "cpu_count"),
                    CmdbSyncDataColumn(PROPERTY, "hardware|cpuInfo|hz", "cpu_speed"),
                    CmdbSyncDataColumn(PROPERTY, "cpu|cpuModel", "cpu_type"),
                    CmdbSyncDataColumn(STATIC_STRING, "VMwareTVS", "discovery_source"),
                    CmdbSyncDataColumn(METRIC, "diskspace|total_capacity", "disk_space"),
                    CmdbSyncDataColumn(PROPERTY, "config|hyperThread|available", "hyper_threading"),
                    CmdbSyncDataColumn(PROPERTY, "net|mgmt_address", "ip_address"),
                    CmdbSyncDataColumn(PROPERTY, "hardware|vendor", "manufacturer"),
                    CmdbSyncDataColumn(PROPERTY, "hardware|vendorModel", "model_id"),
                    CmdbSyncDataColumn(PROPERTY, "summary|version", "os_version"),
                    CmdbSyncDataColumn(PROPERTY, "runtime|powerState", "power_state"),
                    CmdbSyncDataColumn(PROPERTY, "hardware|memorySize", "ram", CmdbSyncNumericConversion("Convert KB to MB") { it / 1024 }),
                    CmdbSyncDataColumn(PROPERTY, "hardware|serialNumber", "serial_number"),
                    CmdbSyncDataColumn(PROPERTY, "summary|parentVcenter", "vcenter_ref")
            ),
            listOf()
    )
}
