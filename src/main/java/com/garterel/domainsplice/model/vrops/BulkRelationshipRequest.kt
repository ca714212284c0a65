/*
 * Input for a bulk relationship lookup; only resourceIds and resourceQuery are required, with type
 * defaulting to ALL and depth to 10.
 */
package com.garterel.domainsplice.model.vrops

data class BulkRelationshipRequest (
        val relationshipType: VROpsRelationshipType = VROpsRelationshipType.ALL,
        val resourceIds: List<String>,
        val resourceQuery: ResourceQuery,
        val hierarchyDepth: Int = 10
)
