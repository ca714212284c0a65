/*
 * Bundles two discovery flags with a map from VROpsResource keys to IREItem values, as one
 * immutable value.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.model.vrops.VROpsResource

data class DiscoveryOptions(
    val discoveryInUse: Boolean,
    val discoveryIsOptional: Boolean,
    val discoveryMapping: Map<VROpsResource, IREItem>
)
