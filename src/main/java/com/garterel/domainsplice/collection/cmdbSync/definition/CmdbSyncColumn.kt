package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.FieldDataType

/**
 * Meta data configuration controlling the relationship between a vROps resource and
 * a CMDB Column.
 *
 * @param vropsDataType What vROps type should we expect?
 * @param vropsFieldCondition How can we get this value in vROps? A vROps stat request or a dependent vROps attribute always
 * @param cmdbColumn The matching column in CMDB, for when your dealing with an out of the box CMDB table.
 * @param conversion A conversion method converts the vROps value into a CMDB value, used for types like boolean or date transformations.
 * @param nativeColumn If this is a real column in the CMDB table. Virtual columns such as custom attribute columns as a setting of this.
 */

abstract class CmdbSyncColumn(
        val vropsDataType: FieldDataType,
        val vropsFieldCondition: (CmdbSyncConfiguration) -> String,
        val cmdbColumn: String,
        val conversion: CmdbSyncConversion? = null,
        val nativeColumn: Boolean = true) {
    /**
     * Subclasses override this as a var so it can change after construction; the data and id
     * columns overwrite it from CMDB class metadata.
     */
    abstract var isCmdbIdentifier: Boolean
}
