/*
 * Filter that selects resources by adapter kinds and resource kinds; the sets drop duplicate
 * entries.
 */
package com.garterel.domainsplice.model.vrops

data class ResourceQuery(
        val adapterKind: Set<String>,
        val resourceKind: Set<String>
)
