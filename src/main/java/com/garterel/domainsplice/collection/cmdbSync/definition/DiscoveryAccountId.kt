package com.garterel.domainsplice.collection.cmdbSync.definition

/**
 * Common properties for all cmdb servers related to the source account that discovered the data
 */
class DiscoveryAccountId(val vropsDataType: DiscoveryFieldType, val vropsField: String) {
    /**
     * Column name and identifier flag are the same for every instance.
     */
    val cmdbColumn: String = "account_id"
    val isCmdbIdentifier: Boolean = true
}
