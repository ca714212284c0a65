package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.FieldDataType

/**
 * Each constant wraps the FieldDataType of the same name.
 */
enum class DiscoveryFieldType(val dataType: FieldDataType){
    PROPERTY(FieldDataType.PROPERTY), // Property value
    IDENTIFIER(FieldDataType.IDENTIFIER), // Identifier value
    NAME(FieldDataType.NAME), // Name of resource
    UUID(FieldDataType.UUID) // UUID of resource
}
