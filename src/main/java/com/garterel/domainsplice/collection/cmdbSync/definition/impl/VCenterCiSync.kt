package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationshipType
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncDataColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncIdColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncStringConversion
import com.garterel.domainsplice.collection.cmdbSync.definition.vcenterSyncedType
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.garterel.domainsplice.configuration.SyncFieldType.*
import com.garterel.domainsplice.model.vrops.VROpsResource

/**
 * This is the key that customRelationshipCalculation uses to read vCenter resources, so renaming it changes
 * which resources are read.
 */
const val VCENTER_IDENTIFIER = "builtInVCenter"

fun vCenterCiSync(): BuiltInCmdbSyncClass {
    return BuiltInCmdbSyncClass(
            VCENTER_IDENTIFIER,
            vcenterSyncedType,
            listOf(
                    CmdbSyncIdColumn(ResourceMatchType.IDENTIFIER, "VMEntityVCID", "instance_uuid", isVcenterFilter = true, isCmdbIdentifier = true)
            ),
            listOf(
                    // CMDB Columns
                    CmdbSyncDataColumn(IDENTIFIER, "VCURL", "name"),
                    CmdbSyncDataColumn(STATIC_STRING, "cmdb_ci_vcenter", "sys_class_name"),
                    CmdbSyncDataColumn(PROPERTY, "summary|vcfullname", "fullname"),
                    CmdbSyncDataColumn(IDENTIFIER, "VCURL", "url", CmdbSyncStringConversion("Builds SDK URL from hostname") { "https://$it/sdk" }),
                    CmdbSyncDataColumn(STATIC_STRING, "VMwareTVS", "discovery_source")
            ),
            listOf(
                    CmdbRelationship("builtInDatacenter", CmdbRelationshipType.MANAGED_BY_MANAGES),
                    CmdbRelationship(
                        HOST_SYSTEM_IDENTIFIER,
                        CmdbRelationshipType.RUNS_ON_RUNS,
                        customRelationshipCalculation = { _, vropsResourcesBySyncClassId ->
                            // VCenter ---> HostSystem relationship is determined by driving of the following steps:
                            // - VCenter has "VCUrl" identifier property
                            // - "VCUrl" matches the hostname or IP address of a VM
                            // - "VCUrl" matching VM will also have the "parentHost" property corresponding to a specific HostSystem

                            val allVcenters = vropsResourcesBySyncClassId[VCENTER_IDENTIFIER] ?: listOf()

                            val vms = vropsResourcesBySyncClassId["builtInVirtualMachine"] ?: listOf()
                            val hostSystemsByName = vropsResourcesBySyncClassId[HOST_SYSTEM_IDENTIFIER]?.associateBy { it.name } ?: mapOf()

                            allVcenters.mapNotNull {vcenter ->
                                val directlyRelatedHostSystem = findRelatedHostSystem(vcenter, vms, hostSystemsByName) ?: return@mapNotNull null

                                // mapNotNull drops any vCenter that has no chain of matches. If
                                // two host systems share a name, associateBy keeps the last one.
                                vcenter.uuid to setOf(directlyRelatedHostSystem.uuid)
                            }.toMap()
                        }
                    )
            )
    )
}

/**
 * Follows the chain from VCURL to a VM to its summary|parentHost and then to a host system by
 * name. It returns null as soon as any link is missing.
 */
private fun findRelatedHostSystem(vcenter: VROpsResource, vms: List<VROpsResource>, hostSystemsByName: Map<String, VROpsResource>): VROpsResource? {
    val vcenterHost = vcenter.getIdentifierValue("VCURL") ?: return null

    // Find VM with a hostname or IP address matching the VCURL
    val directlyRelatedVm = vms.firstOrNull { vm ->
        val vmsKnownHostname = vm.existingProperties["summary|guest|hostName"]?.stringValue?.substringBefore(".") // FQDN -> ShortName (if present) for matching
        // Only the first matching VM counts. Hostnames are compared by short name, so "vc01.a"
        // matches a guest named "vc01.b". An IP address must equal the whole VCURL.
        vcenterHost.substringBefore(".") == vmsKnownHostname || vm.existingProperties["summary|guest|ipAddress"]?.stringValue == vcenterHost
    } ?: return null

    // Now that we have a vm matching this ip/hostname, we can use it to find the related host system
    val directlyRelatedHostSystemName = directlyRelatedVm.existingProperties["summary|parentHost"]?.stringValue ?: return null

    // Find the hostSystem by name
    return hostSystemsByName[directlyRelatedHostSystemName]
}
