package com.garterel.domainsplice.collection.cmdbSync.definition

/**
 * Common properties for all cmdb servers related to the object id field
 */
class DiscoveryObjectUuid(vropsDataType: DiscoveryFieldType, vropsField: String) : DiscoveryColumn(vropsDataType, vropsField, "object_id", true)
