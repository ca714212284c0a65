/*
 * Describes one custom data column that copies a vROps field into a ServiceNow CI column, with an
 * optional multiplicative conversion, and validates it against fetched metadata.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncDataColumn
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncNumericConversion
import com.garterel.domainsplice.collection.cmdbSync.definition.SyncedResourceType
import com.garterel.domainsplice.configuration.CmdbSyncCustomClassConfigurationException
import com.garterel.domainsplice.configuration.SyncFieldType
import com.garterel.domainsplice.helper.MetadataForValidation

/**
 * A non-null conversion factor becomes a numeric conversion that multiplies each value, so factor
 * 0.001 turns 2500.0 into 2.5; null means no conversion.
 */
class CustomSyncDataColumn(
    vropsType: SyncFieldType,
    val vropsField: String = "",
    cmdbColumn: String,
    conversion: Double? = null
) : CmdbSyncDataColumn(
    vropsType,
    vropsField,
    cmdbColumn,
    conversion?.let { factor -> CmdbSyncNumericConversion("Conversion factor") { value -> value * factor } },
    false,
    true
) {
    // The conversion factor is not compared, so columns differing only in factor are equal.
    override fun equals(other: Any?): Boolean {
        if (other !is CustomSyncDataColumn) return false
        return other.vropsField == vropsField && other.cmdbColumn == cmdbColumn && other.vropsDataType == vropsDataType
    }

    // Blank fields, including the default empty string, give null.
    val vROpsMetricDefinition: String? get() = vropsField.ifBlank { null }
    val cmdbValue: String get() = "$vropsDataType"

    fun validate(resourceType: SyncedResourceType, metadataForValidation: MetadataForValidation) {
        // The ServiceNow column must exist in the CI class table metadata before the vROps field
        // is checked against its declared type.
        if (metadataForValidation.tableMetadata.getElementMetadata(cmdbColumn) == null) throw CmdbSyncCustomClassConfigurationException(resourceType, "Column '$cmdbColumn' was not found in ServiceNow CI Class metadata.")

        vropsDataType.validateTypeForField(vropsField, metadataForValidation.vROpsStatMetadata, metadataForValidation.vROpsIdentifiers)
    }
}
