package com.garterel.domainsplice.configuration

/**
 * Defines how to sync the CMDB data into vROps.
 */
enum class CmdbSyncMode {
    /**
     * Only populate the synced CMDB data.
     */
    POPULATE_ONLY,
    /**
     * Populate the synced CMDB data and delete data that no longer exists.
     */
    POPULATE_AND_DELETE_WHEN_NOT_EXISTING,
    /**
     * Populate the synced CMDB data and delete data that has been removed.
     */
    POPULATE_AND_DELETE_WHEN_REMOVED
}
