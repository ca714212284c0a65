/*
 * Numeric conversion applying a Double-to-Double transform, with a description.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

class CmdbSyncNumericConversion (description: String,val transform: (Double) -> Double ): CmdbSyncConversion(description)
