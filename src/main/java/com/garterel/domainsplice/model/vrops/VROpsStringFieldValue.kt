/*
 * Holds a string field value and returns it, transformed only by a string conversion.
 */
package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncConversion
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncStringConversion

class VROpsStringFieldValue(val value: String) : VROpsFieldValue() {
    override fun applyConversion(conversion: CmdbSyncConversion): String {
        // Numeric or other conversions return the raw string unchanged.
        return  if (conversion is CmdbSyncStringConversion)
                    conversion.transform(value)
                else
                    value
    }
}
