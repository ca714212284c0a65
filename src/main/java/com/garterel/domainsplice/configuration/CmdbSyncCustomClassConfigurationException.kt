/*
 * Error for a custom CI sync class that keeps the resource type and the unprefixed message, so
 * wrappers can rebuild the text.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.collection.cmdbSync.definition.SyncedResourceType

class CmdbSyncCustomClassConfigurationException(
    val syncedType: SyncedResourceType,
    val rawMessage: String
) : ConfigurationException("Invalid Custom CI Sync Class for $syncedType: $rawMessage")
