/*
 * Pushes the statistics collected during a sync onto the adapter instance resource as metrics and
 * posts them to vROps. It then records how many metrics it added, under its own timed step.
 */
package com.garterel.domainsplice.syncSteps

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResource

/**
 * Sends metrics recorded by the Statistics Manager on the Adapter Instance
 */
suspend fun sendStatistics(
        domainSpliceAdapterInstance: VROpsResource?,
        statisticsManager: StatisticManager,
        vROpsClient: VROpsClient,
        logger: SimpleLogger
) {
    // With no adapter instance there is nothing to attach metrics to, so the step returns before
    // any statistic is started.
    if (domainSpliceAdapterInstance == null) {
        logger.warn("Could not add statistic metrics to the adapter instance since it was null.")
        return
    }

    val addStatsToAdapterInstance = statisticsManager.start("Add Adapter Statistics")

    // Statistics whose metricForStat is null are dropped, so three statistics with one null give
    // two metrics.
    val adapterMetrics = statisticsManager.collectionStats.mapNotNull { stat -> stat.metricForStat }
    domainSpliceAdapterInstance.addMetrics(adapterMetrics)
    vROpsClient.postResourceMetrics(domainSpliceAdapterInstance)

    // This statistic produces no metric of its own
    addStatsToAdapterInstance.withStatistics(
            Statistic("Adapter Stats Added", adapterMetrics.size) { null }
    )
    addStatsToAdapterInstance.stop()
}
