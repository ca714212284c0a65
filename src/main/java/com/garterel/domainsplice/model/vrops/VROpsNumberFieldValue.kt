/*
 * Holds a numeric field value as a Double and renders it as a string, applying a conversion only
 * when it is numeric.
 */
package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncConversion
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncNumericConversion

class VROpsNumberFieldValue(val data: Double) : VROpsFieldValue() {
    override fun applyConversion(conversion: CmdbSyncConversion): String {
        // Any other kind of conversion is ignored, so 3.0 with a string conversion gives "3.0".
        return  (when (conversion) {
            is CmdbSyncNumericConversion -> conversion.transform(data)
            else -> data
        }).toString()
    }
}
