/*
 * Builds the string-keyed lists of VROpsProperty for the group-and-alerts collection through
 * getPropertiesForResources. loadCmdbSyncPropertyMap calls the same helper with null where this
 * one passes the type configuration, so a change to that helper affects both.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsProperty
import com.garterel.domainsplice.model.vrops.VROpsResource

internal suspend fun loadGroupAndAlertsPropertyMap(syncClasses: List<AbstractCmdbCiSyncClass>, cmdbSyncConfiguration: CmdbSyncConfiguration,
                                                   typeConfiguration: ResourceTypeConfiguration, vROpsClient: VROpsClient,
                                                   resources: List<VROpsResource>, logger: SimpleLogger): Map<String, List<VROpsProperty>> {
    // The type configuration goes third, between the sync configuration and the client, and is
    // never null here.
    return getPropertiesForResources(syncClasses, cmdbSyncConfiguration, typeConfiguration, vROpsClient, resources, logger)
}
