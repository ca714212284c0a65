/*
 * Keeps the synced type and the raw message as properties, and also builds both into the parent's
 * message text.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.collection.cmdbSync.definition.SyncedResourceType

class CmdbSyncBuiltInClassConfigurationException(
    val syncedType: SyncedResourceType, val rawMessage: String
) : ConfigurationException("Invalid Built-In CI Sync Class for $syncedType: $rawMessage")
