/*
 * Supplies the CMDB sync with string-keyed lists of VROpsProperty for the given resources by
 * handing every input to getPropertiesForResources; the only argument it adds is the null type
 * configuration.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsProperty
import com.garterel.domainsplice.model.vrops.VROpsResource

/**
 * Mirrors loadGroupAndAlertsPropertyMap except that it takes no ResourceTypeConfiguration and
 * sends null in that slot.
 */
internal suspend fun loadCmdbSyncPropertyMap(syncClasses: List<AbstractCmdbCiSyncClass>, cmdbSyncConfiguration: CmdbSyncConfiguration,
                                             vROpsClient: VROpsClient, resources: List<VROpsResource>, logger: SimpleLogger): Map<String, List<VROpsProperty>> {
    // No resource type configuration is passed for the CMDB sync
    return getPropertiesForResources(syncClasses, cmdbSyncConfiguration, null, vROpsClient, resources, logger)
}
