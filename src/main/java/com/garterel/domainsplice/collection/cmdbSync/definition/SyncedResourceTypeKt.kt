/*
 * Declares the six shared pairings between an Aria Operations resource type, given as adapter kind
 * and resource kind, and the ServiceNow CI class it syncs to; the per-class sync definitions
 * import these values. JvmName fixes the Java-facing class name as SyncedResourceTypeKt.
 */
@file:JvmName("SyncedResourceTypeKt")

package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * On the Aria Operations side, the vCenter pairing uses the VMware adapter instance kind and maps
 * it to the vCenter CI class.
 */
val vcenterSyncedType = SyncedResourceType(
    VROpsResourceType("VMWARE", "VMwareAdapter Instance"),
    ServiceNowResourceType("cmdb_ci_vcenter")
)
val clusterSyncedType = SyncedResourceType(
    VROpsResourceType("VMWARE", "ClusterComputeResource"),
    ServiceNowResourceType("cmdb_ci_vcenter_cluster")
)
val datacenterSyncedType = SyncedResourceType(
    VROpsResourceType("VMWARE", "Datacenter"),
    ServiceNowResourceType("cmdb_ci_vcenter_datacenter")
)
val datastoreSyncedType = SyncedResourceType(
    VROpsResourceType("VMWARE", "Datastore"),
    ServiceNowResourceType("cmdb_ci_vcenter_datastore")
)
val hostSystemSyncedType = SyncedResourceType(
    VROpsResourceType("VMWARE", "HostSystem"),
    ServiceNowResourceType("cmdb_ci_esx_server")
)
val virtualMachineSyncedType = SyncedResourceType(
    VROpsResourceType("VMWARE", "VirtualMachine"),
    ServiceNowResourceType("cmdb_ci_vmware_instance")
)
