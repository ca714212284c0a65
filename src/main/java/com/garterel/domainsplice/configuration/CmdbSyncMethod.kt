package com.garterel.domainsplice.configuration

/**
 * Defines the method used to synchronize data to the CMDB.
 */
enum class CmdbSyncMethod {
    /**
     * Default used when cmdbSyncMethod is absent from the configuration.
     */
    IRE_API
}
