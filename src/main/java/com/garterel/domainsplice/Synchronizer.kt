/*
 * Runs one collection cycle between a ServiceNow client and a vROps client. It refreshes the
 * configuration, applies configuration changes to the existing vROps groups, and then runs CMDB
 * Sync, the shared resource retrieval, Alert Sync, Group Sync and statistics upload in that order.
 * handleRecoverableExceptions wraps each step. A non-fatal failure is logged and recorded as a
 * failed Feature, and the cycle goes on. SSL and 401 failures abort the run. Alert Sync covers the
 * time window from the previous collection to now, capped at initialAlertSyncPeriod hours back.
 * The end of the window is persisted to a work-dir file for the next run.
 */
package com.garterel.domainsplice

import com.garterel.domainsplice.collection.alerting.ResourceCache
import com.garterel.domainsplice.collection.alerting.ServiceNowAlertCache
import com.garterel.domainsplice.collection.alerting.syncAlerts
import com.garterel.domainsplice.collection.handleConfigurationChanges
import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.configuration.ConfigurationManager
import com.garterel.domainsplice.helper.AdapterInstanceRetrievalError
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.TimeRange
import com.garterel.domainsplice.helper.checkAdapterConfiguration
import com.garterel.domainsplice.helper.getAdapterInstance
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.ClientController
import com.garterel.domainsplice.httpclients.ServiceNowClientException
import com.garterel.domainsplice.httpclients.VROpsClientException
import com.garterel.domainsplice.model.vrops.getVROpsGroups
import com.garterel.domainsplice.syncSteps.retrieveResourcesForGroupAndAlerts
import com.garterel.domainsplice.syncSteps.sendStatistics
import com.garterel.domainsplice.syncSteps.syncCmdb
import com.garterel.domainsplice.syncSteps.syncGroups
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException
import com.vmware.tvs.vrealize.adapter.core.configuration.LastCollectionPropertiesFile
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.vrops.logging.AdapterLoggerFactory

import io.ktor.http.HttpStatusCode

import java.time.Duration
import java.time.Instant

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.runBlocking

/**
 * The lastCollectionTime field keeps the previous window end in memory between calls to run on the
 * same instance. While it is null, the start of the window is read from lastCollectionTimeFile
 * instead.
 */
class Synchronizer(
    private val loggerFactory: AdapterLoggerFactory?,
    private val adapterConfigDefinition: AdapterConfiguration,
    private val configurationManager: ConfigurationManager,
    private var lastCollectionTime: Instant? = null
) {

    /**
     * Persists the last collection time in the work path so a new Synchronizer can resume its
     * alert window; run writes it only at the end of a cycle that did not abort.
     */
    private val lastCollectionTimeFile = LastCollectionPropertiesFile(loggerFactory, 1, 1, DomainSplicePaths.WORK_PATH)

    /**
     * The labels are what the final CollectionException lists when features fail.
     */
    private enum class Feature(val label: String) {
        GROUP_SYNC("Group Sync"),
        ALERT_SYNC("Alert Sync"),
        CMDB_SYNC("CMDB Sync")
    }

    /**
     * Marks a failure that run records in failedFeatures and then continues past; it keeps the
     * original message and exception as cause.
     */
    private class RecoverableException(exception: Exception) : Exception(exception.message, exception)

    /**
     * Returns false if there are neither alerting configs nor resource types in the current configuration.
     * Otherwise, returns true.
     */
    internal fun requiresSingleAdapterInstance(): Boolean {
        /**
         * The configuration is refreshed first so the answer reflects it now. A null configuration
         * counts as both lists empty and gives false, while for example zero alerting configs but
         * one resource type gives true.
         */
        configurationManager.refresh()
        val alertingConfigs = configurationManager.currentConfiguration?.alertingConfigs ?: emptyList()
        val resourceTypes = configurationManager.currentConfiguration?.resourceTypes ?: emptyList()
        return !(alertingConfigs.isEmpty() && resourceTypes.isEmpty())
    }

    fun run(
        adapterInstanceResource: ResourceConfig? = null,
        monitoredResources: ResourceCollection?
    ): ResourceCollection {
        val logger = makeLogger(loggerFactory, this::class.java.name)
        // The adapter configuration is checked before the configuration refresh or any client is
        // opened.
        checkAdapterConfiguration(adapterConfigDefinition)
        // A set, so a feature marked failed twice (e.g. GROUP_SYNC by both retrieval and Group
        // Sync) is listed once.
        val failedFeatures = mutableSetOf<Feature>()
        val statisticsManager = StatisticManager(loggerFactory)

        configurationManager.refresh()
        // A missing configuration is fatal and is thrown outside the try below, so it is not
        // remapped by those catch blocks.
        val configuration = configurationManager.currentConfiguration ?: let {
            logger.error("No ServiceNow configuration found.")
            throw ConfigurationException("No ServiceNow configuration found.")
        }

        try {
            ClientController.withClients(loggerFactory, adapterConfigDefinition) { serviceNowClient, vROpsClient ->

                val resourceCache = ResourceCache(vROpsClient, loggerFactory)
                // runBlocking lets the suspend steps run inside the client callback; run does not
                // return until all of them finish.
                runBlocking {
                    configuration.initialize(serviceNowClient, vROpsClient, logger)

                    // If the adapter instance cannot be fetched, the run continues with null,
                    // which is passed on to Group Sync and the statistics step.
                    val domainSpliceAdapterInstance = adapterInstanceResource?.let {
                        try {
                            getAdapterInstance(vROpsClient, adapterInstanceResource, logger)
                        } catch (e: AdapterInstanceRetrievalError) {
                            logger.error("Could not retrieve the adapter instance from the API. Cannot add licensing or collection statistics.")
                            null
                        }
                    }
                    val currentCollectionTime = Instant.now()
                    // This local shadows the field; the field is only updated at the end of the
                    // block. Example: field null, file holds 10 hours ago, initialAlertSyncPeriod
                    // 4, so the window starts 4 hours before now.
                    val lastCollectionTime = lastCollectionTime ?: computeLastCollectionTime(currentCollectionTime)
                    val timeWindow = TimeRange(lastCollectionTime, currentCollectionTime)

                    // The groups are fetched once before the configuration changes are applied.
                    // The same mutable list is passed to both the configuration handling and Group
                    // Sync, less the groups the configuration handling deleted.
                    val existingGroups = vROpsClient.getGroups().getVROpsGroups(logger).toMutableList()

                    // The configuration update is timed as its own statistic.
                    val updatingConfiguration = statisticsManager.start("Update Configuration")
                    // Failures here are not wrapped as recoverable, so any exception aborts the
                    // whole run via the outer catch, and updatingConfiguration is then never
                    // stopped.
                    val groupsDeletedDueToConfigChange = handleConfigurationChanges(
                        loggerFactory, updatingConfiguration,
                        adapterConfigDefinition,
                        configurationManager,
                        serviceNowClient,
                        vROpsClient,
                        existingGroups
                    )
                    // Only the map's keys are removed here; syncGroups still receives the whole
                    // map.
                    existingGroups.removeAll(groupsDeletedDueToConfigChange.keys)
                    updatingConfiguration.stop()

                    try {
                        // A CMDB failure only marks CMDB_SYNC; the later steps still run.
                        handleRecoverableExceptions("Could not complete CMDB Sync", logger) {
                            syncCmdb(configuration, statisticsManager, serviceNowClient, vROpsClient, loggerFactory)
                        }
                    } catch (e: RecoverableException) {
                        failedFeatures.add(Feature.CMDB_SYNC)
                    }

                    // Both Alert Sync and Group Sync need this result, so one failure here marks
                    // both as failed and skips them.
                    val groupAndAlertRetrievalResult = try {
                        handleRecoverableExceptions("Could not retrieve the resources needed for Group Sync and Alert Sync", logger, body = {
                            retrieveResourcesForGroupAndAlerts(
                                statisticsManager, configuration, serviceNowClient, vROpsClient, loggerFactory
                            )
                        })
                    } catch (e: RecoverableException) {
                        failedFeatures.add(Feature.GROUP_SYNC)
                        failedFeatures.add(Feature.ALERT_SYNC)
                        null
                    }

                    if (groupAndAlertRetrievalResult != null) {
                        try {
                            // Alerts are synced only for the matched resources and within
                            // timeWindow.
                            handleRecoverableExceptions("Could not complete Alert Sync", logger) {
                                syncAlerts(
                                    statisticsManager,
                                    vROpsClient,
                                    serviceNowClient,
                                    adapterConfigDefinition.vROpsUiHostname,
                                    configuration,
                                    timeWindow,
                                    groupAndAlertRetrievalResult.matchedResources,
                                    resourceCache,
                                    loggerFactory
                                )
                            }
                        } catch (e: RecoverableException) {
                            failedFeatures.add(Feature.ALERT_SYNC)
                        } finally {
                            // Runs in finally, so the alert cache is pruned to
                            // initialAlertSyncPeriod hours and saved even when Alert Sync threw,
                            // fatal exceptions included.
                            ServiceNowAlertCache.prune(
                                configuration,
                                Instant.now().minus(Duration.ofHours(adapterConfigDefinition.initialAlertSyncPeriod.toLong()))
                            )
                            ServiceNowAlertCache.writeToDisk()
                        }

                        // Group Sync runs whether or not Alert Sync failed recoverably.
                        try {
                            handleRecoverableExceptions("Could not complete Group Sync", logger) {
                                syncGroups(
                                    configuration,
                                    vROpsClient,
                                    domainSpliceAdapterInstance,
                                    groupAndAlertRetrievalResult,
                                    statisticsManager,
                                    existingGroups,
                                    groupsDeletedDueToConfigChange,
                                    loggerFactory
                                )
                            }
                        } catch (e: RecoverableException) {
                            failedFeatures.add(Feature.GROUP_SYNC)
                        }
                    }

                    // A statistics failure is logged by handleRecoverableExceptions but not
                    // recorded as a failed feature, so it never fails the collection.
                    try {
                        handleRecoverableExceptions("Could not add statistics to the adapter instance", logger) {
                            sendStatistics(domainSpliceAdapterInstance, statisticsManager, vROpsClient, logger)
                        }
                    } catch (e: RecoverableException) {
                    }

                    // Reached when no exception escapes the block, so recoverable feature failures
                    // still advance the window and their period is not retried.
                    this@Synchronizer.lastCollectionTime = currentCollectionTime
                    lastCollectionTimeFile.lastCollectionTimeInMillis = currentCollectionTime.toEpochMilli()
                }
            }
        } catch (e: SSLHandshakeException) {
            // Handles handshake failures thrown outside the wrapped steps, such as while opening
            // clients or initializing the configuration; wrapped steps already convert them.
            logger.debug("Caught an SSLHandshakeException")
            logger.error(e.localizedMessage, e)
            throw CollectionException(
                "The SSL certificate could not be verified. Run test connection to view and accept or reject the certificate.",
                e
            )
        } catch (e: Exception) {
            when {
                // This scenario occurs when the certificate chain could not be verified.
                e.localizedMessage?.contains("SSLEngine") == true -> {
                    logger.debug("Caught an SSLEngine Exception")
                    logger.error(e.localizedMessage, e)
                    throw CollectionException(
                        "The SSL certificate could not be verified. Run test connection to view and accept or reject the certificate.",
                        e
                    )
                }
                else -> {
                    // Unauthorized client exceptions and failures from the configuration update
                    // end up here and abort the run after logging.
                    logger.debug("Caught a ${e::class.java}")
                    logger.error(e.localizedMessage, e)
                    throw e
                }
            }
        }
        // Checked only after the cycle completed, so statistics and the new collection time are
        // already saved when this is thrown.
        if (failedFeatures.isNotEmpty()) {
            throw CollectionException(
                "The following features could not be completed: ${failedFeatures.map { it.label }}. See log for further details."
            )
        }
        // The result is a new collection holding the monitored resources passed in; null gives an
        // empty collection.
        val collection = ResourceCollection()
        collection.addAll(monitoredResources?.resources ?: mutableListOf())
        return collection
    }

    /**
     * This function allows the caller to continue on through the collection if there is a non-fatal error, but still report an error to the collection framework.
     */
    private suspend fun <T> handleRecoverableExceptions(
        context: String,
        logger: SimpleLogger,
        body: suspend () -> T
    ): T {
        // Every exception is logged, then classified. SSLHandshakeException becomes
        // CollectionException, and a 401 from either client is rethrown as is, both aborting the
        // run. A message containing "SSLEngine" also becomes CollectionException. Anything else
        // becomes RecoverableException. Example: VROpsClientException with 500 is recoverable,
        // with 401 fatal.
        try {
            return body()
        } catch (e: Exception) {
            warnAndDebug(logger, "$context: ${e.message}", e)
            // Propagate SSL exceptions as a CollectionException.
            when (e) {
                is SSLHandshakeException -> throw CollectionException(
                    "The SSL certificate could not be verified. Run test connection to view and accept or reject the certificate.",
                    e
                )
                is VROpsClientException -> {
                    // A null responseCode never matches, so such client exceptions fall through to
                    // the checks below.
                    if (e.responseCode != null && e.responseCode == HttpStatusCode.Unauthorized.value) {
                        throw e
                    }
                }
                is ServiceNowClientException -> {
                    if (e.responseCode != null && e.responseCode == HttpStatusCode.Unauthorized.value) {
                        throw e
                    }
                }
            }
            // Checked after the type switch, so a client exception with a non-401 code but
            // "SSLEngine" in its message is still fatal.
            if (e.localizedMessage?.contains("SSLEngine") == true) {
                throw CollectionException(
                    "The SSL certificate could not be verified. Run test connection to view and accept or reject the certificate.",
                    e
                )
            }
            throw RecoverableException(e)
        }
    }

    /**
     * Gets the last collection time from the last collection properties file in the work dir.
     * Compares it to the allowed lookback period as defined by the user.
     * If the provided time was prior to the cut off lookback period, the cut off time is used.
     * Otherwise the provided time is used.
     */
    private fun computeLastCollectionTime(currentCollectionTime: Instant): Instant {
        // Example: now 12:00, initialAlertSyncPeriod 24, file holds two days ago; the cutoff of
        // yesterday 12:00 is returned.
        val lastCollectedTime = Instant.ofEpochMilli(lastCollectionTimeFile.lastCollectionTimeInMillis)
        val cutoffLastCollectionTime =
            currentCollectionTime.minus(Duration.ofHours(adapterConfigDefinition.initialAlertSyncPeriod.toLong()))
        // A stored time equal to the cutoff is not before it, so the stored time is returned.
        return if (lastCollectedTime.isBefore(cutoffLastCollectionTime)) {
            cutoffLastCollectionTime
        } else {
            lastCollectedTime
        }
    }
}
