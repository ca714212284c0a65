/*
 * Ties each sync field kind to the FieldDataType constant of the same name, one to one across all
 * six entries.
 */
package com.garterel.domainsplice.configuration

@Suppress("unused")
enum class SyncFieldType(val dataType: FieldDataType) {
    PROPERTY(FieldDataType.PROPERTY),
    IDENTIFIER(FieldDataType.IDENTIFIER),
    METRIC(FieldDataType.METRIC),
    NAME(FieldDataType.NAME),
    UUID(FieldDataType.UUID),
    STATIC_STRING(FieldDataType.STATIC_STRING)
}
