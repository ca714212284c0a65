package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncConversion

/**
 * Represents an arbitrary field value for a a vROPs object. The value could be a string, or a numeric data point
 */
sealed class VROpsFieldValue {

    /**
     * Sealed, so each subclass has to live in this package and module.
     */
    internal abstract fun applyConversion(conversion: CmdbSyncConversion) : String
}
