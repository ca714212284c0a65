/*
 * Supplies the list of built-in CMDB sync trees, holding just the tree that vmwareCmdbTree builds.
 */
@file:JvmName("CmdbSyncTreeKt")

package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.collection.cmdbSync.definition.trees.vmwareCmdbTree

fun builtInTrees(): List<BuiltInCmdbSyncTree> {
    return listOf(
            vmwareCmdbTree()
    )
}
