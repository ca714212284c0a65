/*
 * Records one parent-child link between two VROpsResource values, labelled by a relationship type
 * string.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.model.vrops.VROpsResource

data class DependentRelationshipInfo(
    val parent: VROpsResource,
    val child: VROpsResource,
    val relationshipType: String
)
