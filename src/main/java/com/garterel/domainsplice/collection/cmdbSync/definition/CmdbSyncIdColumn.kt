/*
 * Maps a vROps resource-matching field to a CMDB column, taking its data type from
 * ResourceMatchType and never applying a conversion; it also marks whether the column acts as a
 * vCenter UUID filter.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.fasterxml.jackson.databind.node.ObjectNode

open class CmdbSyncIdColumn(vropsType: ResourceMatchType,
                       vropsFieldCondition: (CmdbSyncConfiguration) -> String,
                       cmdbColumn: String,
                       val isVcenterUuidFilter: Boolean = false,
                       isCmdbIdentifier: Boolean = false ):CmdbSyncColumn(vropsType.dataType,vropsFieldCondition,cmdbColumn,null) {
    /**
     * Turns the fixed field name into a configuration-independent lambda; isVcenterFilter becomes
     * isVcenterUuidFilter.
     */
    constructor(vropsType: ResourceMatchType,
                vropsField: String,
                cmdbColumn: String,
                isVcenterFilter: Boolean = false,
                isCmdbIdentifier: Boolean = false ):this (vropsType,{p: CmdbSyncConfiguration -> vropsField },cmdbColumn,isVcenterFilter,isCmdbIdentifier)
    override var isCmdbIdentifier: Boolean = isCmdbIdentifier

    /**
     * Sets isCmdbIdentifier from the CMDB class metadata for this column.
     */
    fun initCmdbIdentifier(classMetadata: ObjectNode){
        // Replaces the constructor-supplied flag with the value derived from metadata.
        isCmdbIdentifier = isCmdbIdentifier(classMetadata, cmdbColumn)
    }
}
