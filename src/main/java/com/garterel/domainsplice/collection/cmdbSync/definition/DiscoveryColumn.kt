/*
 * Maps a typed vROps field to a CMDB column, optionally as an identifier.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

open class DiscoveryColumn(val vropsDataType: DiscoveryFieldType, val vropsField: String, val cmdbColumn: String, val isCmdbIdentifier: Boolean)
