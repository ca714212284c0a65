package com.garterel.domainsplice.collection.cmdbSync.ire

/**
 * An IRE relationship. Records relationships between items on an import set item.
 */
data class IRERelation(
    val parent: Int,
    val child: Int,
    val type: String
)
