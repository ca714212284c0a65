/*
 * Maps a vROps field to a CMDB column whose data type comes from the given SyncFieldType, and
 * whose identifier flag can be set at construction or later from class metadata.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.SyncFieldType
import com.fasterxml.jackson.databind.node.ObjectNode

open class CmdbSyncDataColumn(vropsType: SyncFieldType,
                              vropsFieldCondition: (CmdbSyncConfiguration) -> String,
                              cmdbColumn: String,
                              conversion: CmdbSyncConversion? = null,
                              isCmdbIdentifier: Boolean = false,
                              nativeColumn: Boolean = true): CmdbSyncColumn(vropsType.dataType,vropsFieldCondition,cmdbColumn,conversion,nativeColumn) {
    /**
     * Wraps the fixed field name in a lambda that ignores the configuration, so the column always
     * reads the same vROps field.
     */
    constructor(vropsType: SyncFieldType,
                vropsField: String,
                cmdbColumn: String,
                conversion: CmdbSyncConversion? = null, isCmdbIdentifier: Boolean = false,  nativeColumn: Boolean = true ):this (vropsType,{p: CmdbSyncConfiguration -> vropsField },cmdbColumn,conversion,isCmdbIdentifier,nativeColumn)

    override var isCmdbIdentifier: Boolean = isCmdbIdentifier

    /**
     * Sets isCmdbIdentifier from the CMDB class metadata for this column.
     */
    fun initCmdbIdentifier(classMetadata: ObjectNode){
        // Overwrites any constructor value, so call this after construction for the metadata to
        // win.
        isCmdbIdentifier = isCmdbIdentifier(classMetadata, cmdbColumn)
    }
}
