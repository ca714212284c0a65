/*
 * Pairs a discovery class with a flag saying whether that discovery is optional.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

data class CmdbDiscoverySettings(
                                    val discoveryClass: AbstractCmdbDiscoveryClass,
                                    val discoveryIsOptional: Boolean
                                )
