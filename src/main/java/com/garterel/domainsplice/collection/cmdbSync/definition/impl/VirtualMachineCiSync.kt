package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationshipType
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncDataColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncIdColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncNumericConversion
import com.garterel.domainsplice.collection.cmdbSync.definition.virtualMachineSyncedType
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.ObjectIdentifierSource
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.garterel.domainsplice.configuration.SyncFieldType
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.vrops.VROpsResource

/**
 * Property keys are '|'-separated vROps paths. All four are listed in requiredProperties below.
 */
const val VM_HOSTNAME_PROPERTY = "summary|guest|hostName"

const val VM_IP_ADDRESS_PROPERTY = "summary|guest|ipAddress"

const val VM_PARENT_HOST_PROPERTY = "summary|parentHost"

const val VM_IS_TEMPLATE_PROPERTY = "summary|config|isTemplate"

fun virtualMachineCiSync(): BuiltInCmdbSyncClass {
    // Only the first ID column varies with the sync configuration, and it never creates a lookup
    // value. The vCenter UUID column does create one and is also used in the discovery lookup.
    val idColumns = listOf(
        CmdbSyncIdColumn(
            matchType = ResourceMatchType.IDENTIFIER,
            identifier = { syncConfiguration: CmdbSyncConfiguration ->
                when (syncConfiguration.objectIdentifierSource) {
                    // This when has no else branch, so adding an ObjectIdentifierSource value
                    // breaks compilation here until it is mapped.
                    ObjectIdentifierSource.MOID -> "VMEntityObjectID"
                    ObjectIdentifierSource.UUID -> "VMEntityInstanceUUID"
                }
            },
            cmdbSyncedIdColumn = "object_id",
            doNotCreateLkpValue = true
        ),
        CmdbSyncIdColumn(
            matchType = ResourceMatchType.IDENTIFIER,
            identifier = "VMEntityVCID",
            cmdbSyncedIdColumn = "vcenter_uuid",
            includeInDiscoveryLookup = true,
            doNotCreateLkpValue = false
        )
    )
    // memoryKB is divided by 1024.0, so 4194304 KB becomes 4096.0 MB. discovery_source is the
    // fixed string "VMwareTVS" and is never read from the resource.
    val dataColumns = listOf(
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.IDENTIFIER,
            fieldKey = "VMEntityInstanceUUID",
            cmdbSyncedDataColumn = "vm_instance_uuid"
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.PROPERTY,
            fieldKey = VM_IS_TEMPLATE_PROPERTY,
            cmdbSyncedDataColumn = "template",
            includeInDiscoveryLookup = false
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.IDENTIFIER,
            fieldKey = "VMEntityName",
            cmdbSyncedDataColumn = "name"
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.PROPERTY,
            fieldKey = "config|hardware|numCpu",
            cmdbSyncedDataColumn = "cpus",
            includeInDiscoveryLookup = false
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.PROPERTY,
            fieldKey = "config|numVMDKs",
            cmdbSyncedDataColumn = "disks",
            includeInDiscoveryLookup = false
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.PROPERTY,
            fieldKey = "config|hardware|diskSpace",
            cmdbSyncedDataColumn = "disks_size",
            includeInDiscoveryLookup = false
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.PROPERTY,
            fieldKey = "config|hardware|memoryKB",
            cmdbSyncedDataColumn = "memory",
            conversion = CmdbSyncNumericConversion(description = "Convert KB to MB", conversionBehavior = {memoryKB -> memoryKB / 1024.0}),
            includeInDiscoveryLookup = false
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.PROPERTY,
            fieldKey = "summary|config|numEthernetCards",
            cmdbSyncedDataColumn = "nics",
            includeInDiscoveryLookup = false
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.PROPERTY,
            fieldKey = "summary|runtime|powerState",
            cmdbSyncedDataColumn = "state",
            includeInDiscoveryLookup = false
        ),
        CmdbSyncDataColumn(
            fieldType = SyncFieldType.STATIC_STRING,
            fieldKey = "VMwareTVS",
            cmdbSyncedDataColumn = "discovery_source",
            includeInDiscoveryLookup = false
        )
    )

    // "builtInDatacenter" must match the relation identifier declared in VMwareDiscoveryClass.
    val relationships = listOf(
        CmdbRelationship(
            identifier = "builtInHostSystem",
            relationship = CmdbRelationshipType.REGISTERED_ON_HAS_REGISTERED
        ),
        // Identity done via custom discovery code
        CmdbRelationship(
            identifier = "builtInDatacenter",
            relationship = CmdbRelationshipType.HOSTED_ON_HOSTS,
            handledByDiscovery = true
        )
    )

    // shouldSyncResource reads VM_IS_TEMPLATE_PROPERTY, which is included in requiredProperties.
    return BuiltInCmdbSyncClass(
        identifier = VIRTUAL_MACHINE_IDENTIFIER,
        resourceType = virtualMachineSyncedType,
        idColumns = idColumns,
        dataColumns = dataColumns,
        relationships = relationships,
        requiredProperties = listOf(
            VM_HOSTNAME_PROPERTY,
            VM_IP_ADDRESS_PROPERTY,
            VM_PARENT_HOST_PROPERTY,
            VM_IS_TEMPLATE_PROPERTY
        ),
        shouldSyncResource = { resource: VROpsResource, matchedResources: MatchedResources ->

            val isNotTemplate = resource.existingProperties[VM_IS_TEMPLATE_PROPERTY]
                ?.stringValue
                ?.toLowerCase()
                ?.let {
                    // Only a case-insensitive "false" marks a non-template. A missing property or
                    // any other value counts as a template. A template is still synced once it no
                    // longer exists, but only if it was already matched to a CMDB record.
                    it == "false"
                } ?: false

            val resourceAlreadySyncedWithCmdb = matchedResources.containsVROpsResource(resource)

            isNotTemplate || (!(resource.exists()) && resourceAlreadySyncedWithCmdb)
        }
    )
}

const val VM_VCURL_IDENTIFIER = "VCURL"

const val VIRTUAL_MACHINE_IDENTIFIER = "builtInVirtualMachine"
