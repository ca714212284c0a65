package com.garterel.domainsplice.collection

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsMetric
import com.garterel.domainsplice.model.vrops.VROpsResource

/**
 * Asynchronous job for getting metrics for a given list of resources
 */
internal suspend fun metricMapJob(
    syncClasses: List<AbstractCmdbCiSyncClass>,
    cmdbSyncConfiguration: CmdbSyncConfiguration,
    vROpsClient: VROpsClient,
    resources: List<VROpsResource>,
    logger: SimpleLogger
): Map<String, List<VROpsMetric>> = getMetricsForResources(syncClasses, cmdbSyncConfiguration, vROpsClient, resources, logger)
