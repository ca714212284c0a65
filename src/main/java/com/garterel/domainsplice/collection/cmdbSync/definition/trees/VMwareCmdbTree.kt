/*
 * Builds the built-in vCenter CMDB sync tree, which pairs a fixed list of CI sync definitions
 * under one name with discovery settings. Each call to vmwareCmdbTree constructs a new tree and
 * calls every sync factory again.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition.trees

import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbDiscoverySettings
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.VMwareDiscoveryClass
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.clusterCiSync
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.datacenterCiSync
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.datastoreCiSync
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.hostSystemCiSync
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.vCenterCiSync
import com.garterel.domainsplice.collection.cmdbSync.definition.impl.virtualMachineCiSync

/**
 * Kept as a public constant so other code can use the tree's name without building the tree.
 */
const val VMWARE_TREE_NAME = "VMware vCenter"
/**
 * Six CI syncs share this tree; discovery uses VMwareDiscoveryClass and is optional.
 */
fun vmwareCmdbTree() = BuiltInCmdbSyncTree(
        VMWARE_TREE_NAME,
        listOf(
                datastoreCiSync(),
                virtualMachineCiSync(),
                hostSystemCiSync(),
                datacenterCiSync(),
                clusterCiSync(),
                vCenterCiSync()
        ),
        discoverySettings = CmdbDiscoverySettings(
                VMwareDiscoveryClass,
                discoveryIsOptional = true
        )
)
