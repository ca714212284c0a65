/*
 * Wraps a custom class error with the tree name and builds its message from the class's type and
 * raw message, not its prefixed one.
 */
package com.garterel.domainsplice.configuration

class CmdbSyncCustomTreeConfigurationException private constructor(message: String) : ConfigurationException(message) {
    constructor(treeName: String, e: CmdbSyncCustomClassConfigurationException) : this(
        "Invalid CMDB Sync Custom Tree '$treeName' with Custom CI Sync Class ${e.syncedType}: ${e.rawMessage}"
    )
}
