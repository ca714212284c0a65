/*
 * Builds the string-keyed lists of VROpsMetric for the group-and-alerts collection by forwarding
 * every input unchanged to getMetricsForResources.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsMetric
import com.garterel.domainsplice.model.vrops.VROpsResource

internal suspend fun loadGroupAndAlertsMetricMap(syncClasses: List<AbstractCmdbCiSyncClass>, cmdbSyncConfiguration: CmdbSyncConfiguration,
                                                 vROpsClient: VROpsClient, resources: List<VROpsResource>, logger: SimpleLogger): Map<String, List<VROpsMetric>> {
    // No ResourceTypeConfiguration goes in here, unlike the property loaders; the arguments keep
    // the parameter order.
    return getMetricsForResources(syncClasses, cmdbSyncConfiguration, vROpsClient, resources, logger)
}
