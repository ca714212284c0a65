/*
 * Pairs a vROps identifier with a ServiceNow column through CmdbSyncIdColumn; isVcenterFilter
 * defaults to false and the last argument is always false.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncIdColumn
import com.garterel.domainsplice.configuration.ResourceMatchType

class CustomSyncIdColumn(vropsType: ResourceMatchType, vropsField: String, cmdbColumn: String, isVcenterFilter: Boolean = false) :
    CmdbSyncIdColumn(vropsType, vropsField, cmdbColumn, isVcenterFilter, false)
