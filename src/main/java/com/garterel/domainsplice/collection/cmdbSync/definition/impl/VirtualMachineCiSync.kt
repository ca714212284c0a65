/*
 * Builds the sync definition that maps vROps virtual machine resources onto CMDB virtual machine
 * CIs. Identifier columns locate the matching CI, and data columns copy identifiers, properties or
 * a fixed value into CMDB columns. Relationships link each VM to its host system and to its
 * datacenter. The extra listed properties are collected alongside the mapped fields, and the
 * resource filter then uses the template flag and the existing matches to choose which VMs take
 * part in the sync.
 */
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
 * Property keys are '|'-separated vROps paths. All four are listed in additionalVROpsPropertiesToCollect below.
 */
const val VM_HOSTNAME_PROPERTY = "summary|guest|hostName"

/**
 * This property is collected through additionalVROpsPropertiesToCollect, but no data column below
 * maps it, and the same holds for the IP address and parent host properties.
 */
const val VM_IP_ADDRESS_PROPERTY = "summary|guest|ipAddress"

const val VM_PARENT_HOST_PROPERTY = "summary|parentHost"

/**
 * This property is read twice, once by the template data column and once by resourceFilter.
 */
const val VM_IS_TEMPLATE_PROPERTY = "summary|config|isTemplate"

/**
 * Each call returns a new definition with freshly built column and relationship lists.
 */
fun virtualMachineCiSync(): BuiltInCmdbSyncClass {
    // Only the first ID column varies with the sync configuration. The vCenter UUID column is the
    // vCenter filter.
    val idColumns = listOf(
        CmdbSyncIdColumn(
            vropsType = ResourceMatchType.IDENTIFIER,
            vropsFieldCondition = { syncConfiguration: CmdbSyncConfiguration ->
                when (syncConfiguration.objectIdentifierSource) {
                    // This when has no else branch, so adding a value to ObjectIdentifierSource
                    // stops it compiling until that value gets its own vROps identifier.
                    ObjectIdentifierSource.MOID -> "VMEntityObjectID"
                    // With UUID selected, object_id and the vm_instance_uuid data column both come
                    // from VMEntityInstanceUUID and so carry the same value.
                    ObjectIdentifierSource.UUID -> "VMEntityInstanceUUID"
                }
            },
            cmdbColumn = "object_id",
            isCmdbIdentifier = true
        ),
        CmdbSyncIdColumn(
            vropsType = ResourceMatchType.IDENTIFIER,
            vropsField = "VMEntityVCID",
            cmdbColumn = "vcenter_uuid",
            isVcenterFilter = true,
            isCmdbIdentifier = false
        )
    )
    // The memory conversion divides by 1024.0, so a memoryKB of 4194304 becomes 4096.0 MB. The
    // other columns carry no conversion.
    val dataColumns = listOf(
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.IDENTIFIER,
            vropsField = "VMEntityInstanceUUID",
            cmdbColumn = "vm_instance_uuid"
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.PROPERTY,
            vropsField = VM_IS_TEMPLATE_PROPERTY,
            cmdbColumn = "template",
            isCmdbIdentifier = false
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.IDENTIFIER,
            vropsField = "VMEntityName",
            cmdbColumn = "name"
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.PROPERTY,
            vropsField = "config|hardware|numCpu",
            cmdbColumn = "cpus",
            isCmdbIdentifier = false
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.PROPERTY,
            vropsField = "config|numVMDKs",
            cmdbColumn = "disks",
            isCmdbIdentifier = false
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.PROPERTY,
            vropsField = "config|hardware|diskSpace",
            cmdbColumn = "disks_size",
            isCmdbIdentifier = false
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.PROPERTY,
            vropsField = "config|hardware|memoryKB",
            cmdbColumn = "memory",
            conversion = CmdbSyncNumericConversion(description = "Convert KB to MB", transform = {memoryKB -> memoryKB / 1024.0}),
            isCmdbIdentifier = false
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.PROPERTY,
            vropsField = "summary|config|numEthernetCards",
            cmdbColumn = "nics",
            isCmdbIdentifier = false
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.PROPERTY,
            vropsField = "summary|runtime|powerState",
            cmdbColumn = "state",
            isCmdbIdentifier = false
        ),
        CmdbSyncDataColumn(
            vropsType = SyncFieldType.STATIC_STRING,
            vropsField = "VMwareTVS",
            cmdbColumn = "discovery_source",
            isCmdbIdentifier = false
        )
    )

    // The datacenter relationship names builtInDatacenter, the same class that
    // VMwareDiscoveryClass relates the VMware adapter to by VMEntityVCID.
    val relationships = listOf(
        CmdbRelationship(
            childClassIdentifier = "builtInHostSystem",
            relationshipType = CmdbRelationshipType.REGISTERED_ON_HAS_REGISTERED
        ),
        // Identity done via custom discovery code
        CmdbRelationship(
            childClassIdentifier = "builtInDatacenter",
            relationshipType = CmdbRelationshipType.HOSTED_ON_HOSTS
        )
    )

    // resourceFilter reads VM_IS_TEMPLATE_PROPERTY, which is included in additionalVROpsPropertiesToCollect.
    return BuiltInCmdbSyncClass(
        classIdentifier = VIRTUAL_MACHINE_IDENTIFIER,
        resourceType = virtualMachineSyncedType,
        resourceMatchIds = idColumns,
        dataColumns = dataColumns,
        relationships = relationships,
        additionalVROpsPropertiesToCollect = listOf(
            VM_HOSTNAME_PROPERTY,
            VM_IP_ADDRESS_PROPERTY,
            VM_PARENT_HOST_PROPERTY,
            VM_IS_TEMPLATE_PROPERTY
        ),
        resourceFilter = { resource: VROpsResource, matchedResources: MatchedResources ->

            val isNotTemplate = resource.existingProperties[VM_IS_TEMPLATE_PROPERTY]
                ?.stringValue
                ?.toLowerCase()
                ?.let {
                    // Only a template value equal to 'false' after lower-casing counts as not a
                    // template, so 'False' and 'FALSE' pass, while 'true', any other text or a
                    // missing property give false. A VM that fails this test is still kept when
                    // exists() returns false and matchedResources already holds it.
                    it == "false"
                } ?: false

            val resourceAlreadySyncedWithCmdb = matchedResources.containsVROpsResource(resource)

            isNotTemplate || (!(resource.exists()) && resourceAlreadySyncedWithCmdb)
        }
    )
}

const val VM_VCURL_IDENTIFIER = "VCURL"

/**
 * Used as this definition's classIdentifier, in the same form as the builtInHostSystem and
 * builtInDatacenter identifiers that the relationships point to.
 */
const val VIRTUAL_MACHINE_IDENTIFIER = "builtInVirtualMachine"
