/*
 * Sealed base for value conversions, each carrying a readable description.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

sealed class CmdbSyncConversion(val description: String)
