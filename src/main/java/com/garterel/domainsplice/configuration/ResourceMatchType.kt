/*
 * Each match type carries its same-named FieldDataType, read through dataType.
 */
package com.garterel.domainsplice.configuration

enum class ResourceMatchType(val dataType: FieldDataType) {
    PROPERTY(FieldDataType.PROPERTY),
    IDENTIFIER(FieldDataType.IDENTIFIER),
    NAME(FieldDataType.NAME),
    UUID(FieldDataType.UUID)
}
