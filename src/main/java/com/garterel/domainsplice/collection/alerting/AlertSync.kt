/*
 * Syncs vROps alerts to ServiceNow for each alerting config. The public entry fetches alerts that
 * started in the time range and alerts cancelled in it, and splits each list across the configs.
 * It records counts, then runs the per-config overload for every config at the same time and waits
 * for them all. The per-config overload builds a map from resource UUID to sysId, then opens
 * records for new alerts together with cached retries. After that it matches the updated alerts to
 * existing records and updates them, starting and stopping a statistic around each phase.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.collection.alerting.tableapi.ServiceNowAlertFactory
import com.garterel.domainsplice.collection.alerting.tableapi.ServiceNowEventFactory
import com.garterel.domainsplice.collection.alerting.tableapi.ServiceNowIncidentFactory
import com.garterel.domainsplice.collection.alerting.tableapi.ServiceNowTableApiAlertingClient
import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.TimeRange
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecords
import com.garterel.domainsplice.model.servicenow.SysIdFormatException
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.domainsplice.model.vrops.getVROpsAlerts
import com.fasterxml.jackson.core.JsonParseException
import com.vmware.vrops.logging.AdapterLoggerFactory
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

/**
 * Pulls the Alerts for the given time range from vROps
 * and attempts to sync them to each configured alerting destination.
 */
suspend fun syncAlerts(
    statisticsManager: StatisticManager,
    vROpsClient: VROpsClient,
    serviceNowClient: ServiceNowClient,
    vropsUiHostname: String,
    domainSpliceConfiguration: DomainSpliceConfiguration,
    timeRange: TimeRange,
    matchedResources: Map<ResourceTypeConfiguration, MatchedResources>,
    resourceCache: ResourceCache,
    loggerFactory: AdapterLoggerFactory?,
    cache: AlertCache = ServiceNowAlertCache
) {
    val logger = makeLogger(loggerFactory, "SyncAlerts")
    // With no configs this returns before any statistic is started or any vROps request is made.
    if (domainSpliceConfiguration.alertingConfigs.isEmpty()) return

    val stat = statisticsManager.start("Sync Alerts")
    val alertStat = statisticsManager.start("Retrieve Alerts")
    // Retrieve the Alerts for the current TimeRange
    val updatedAlerts: List<VROpsAlert> = vROpsClient.getAlertsByCancelTime(timeRange).getVROpsAlerts(resourceCache, logger)
    val newAlerts: List<VROpsAlert> = vROpsClient.getAlertsByStartTime(timeRange).getVROpsAlerts(resourceCache, logger)

    // The two lists are split separately, and within each list an alert is given to at most one
    // config.
    val newByAlertConfig = getAlertsByConfig(domainSpliceConfiguration.alertingConfigs, newAlerts)
    val updatedByAlertConfig = getAlertsByConfig(domainSpliceConfiguration.alertingConfigs, updatedAlerts)

    // Because no alert is counted under two configs, flattening the values sums what was selected.
    // For example, with 10 new alerts where configs select 3 and 4, "After Filtering" is 7.
    alertStat.withStatistics(
        Statistic("New vROps Alerts found", newAlerts.size, listOf("Alert", "vROps")),
        Statistic("Updated vROps Alerts found", updatedAlerts.size, listOf("Alert", "vROps")),
        Statistic("vROps Alerts Found", newAlerts.size + updatedAlerts.size, listOf("Alert", "vROps")),
        Statistic("New vROps Alerts After Filtering", newByAlertConfig.values.flatten().size, listOf("Alert", "vROps")),
        Statistic("Updated vROps Alerts After Filtering", updatedByAlertConfig.values.flatten().size, listOf("Alert", "vROps")),
        Statistic("vROps Alerts To Be Sent", newByAlertConfig.values.flatten().size + updatedByAlertConfig.values.flatten().size, listOf("Alert", "vROps"))
    )
    alertStat.stop()

    // One vROps alert client is shared by every config's coroutine.
    val cachedVROps = VROpsAlertClient(vROpsClient, resourceCache, loggerFactory)
    // The scope reuses the caller's context, so each async runs as a child of the current job.
    // awaitAll then rethrows the first failure.
    val currentScope = CoroutineScope(currentCoroutineContext())
    val context = CoroutineName("Send Alerts Per Alerting Config")
    domainSpliceConfiguration.alertingConfigs.map {
        currentScope.async(context) {
            // Each config gets its own Table API client, built from that config.
            val alertingClient = ServiceNowTableApiAlertingClient(serviceNowClient, it, loggerFactory)
            syncAlerts(
                statisticsManager = statisticsManager,
                vROpsAlertingClient = cachedVROps,
                serviceNowAlertingClient = alertingClient,
                vropsUiHostname = vropsUiHostname,
                alertingConfig = it,
                newVROpsAlerts = newByAlertConfig[it] ?: listOf(),
                updatedVROpsAlerts = updatedByAlertConfig[it] ?: listOf(),
                timeRange = timeRange,
                matchedResources = matchedResources,
                logger = logger,
                cache = cache
            )
        }
    }.awaitAll()

    // The overall statistic stops only after every config's coroutine has finished.
    stat.stop()
}

/**
 * Assigns alerts to configs in order; each config only sees the alerts not selected by an earlier config.
 */
fun getAlertsByConfig(alertingConfigs: List<AlertingConfig>, allAlerts: List<VROpsAlert>): Map<AlertingConfig, List<VROpsAlert>> {
    // The lambda updates remaining as it goes, and associateWith walks the configs in list order,
    // so earlier configs have priority. For example, with 5 alerts where config A selects 2,
    // config B is offered only the other 3.
    var remaining: List<VROpsAlert> = allAlerts
    return alertingConfigs.associateWith { config ->
        val filterResult = config.applyTo(remaining)
        remaining = filterResult.unselectedAlerts
        filterResult.selectedAlerts
    }
}

/**
 * Attempt to sync all the new and updated alerts found to a single Alerting Destination.
 *
 * @param newVROpsAlerts a list of alerts to be opened in the alerting destination
 * @param updatedVROpsAlerts a list of alerts to be matched against existing records and updated
 */
suspend fun syncAlerts(
    statisticsManager: StatisticManager,
    vROpsAlertingClient: IVROpsAlertingClient,
    serviceNowAlertingClient: IServiceNowAlertingClient,
    vropsUiHostname: String,
    alertingConfig: AlertingConfig,
    newVROpsAlerts: List<VROpsAlert>,
    updatedVROpsAlerts: List<VROpsAlert>,
    timeRange: TimeRange,
    matchedResources: Map<ResourceTypeConfiguration, MatchedResources>,
    logger: SimpleLogger,
    cache: AlertCache = ServiceNowAlertCache
) {
    // Resources whose UUID or sysId throws a parse or format exception are left out. If a UUID
    // repeats, toMap keeps its last sysId.
    val vropsResourceUuidToSysId = matchedResources.values
        .flatten()
        .map {
            try {
                it.vROpsResource.uuid to it.serviceNowResource.sysId
            } catch (e: JsonParseException) {
                return@map null
            } catch (e: SysIdFormatException) {
                return@map null
            }
        }
        .filterNotNull().toMap()

    val openStatistic = statisticsManager.start("Open New Alerts")
    // Each new alert is mapped to a record for this config's destination type.
    val alertToAlertingRecordMap = newVROpsAlerts.associateWith {
        val alertingRecord = alertingConfig.toAlertingRecord(vropsUiHostname, serviceNowAlertingClient, it)
        // The CI is attached only when the alert's resource is one of the matched resources.
        // Otherwise the record is opened without a CI.
        val mappingSysId = vropsResourceUuidToSysId[it.resourceReference]

        if (mappingSysId != null) {
            alertingRecord.withCi(mappingSysId)
        }

        alertingRecord
    }
    // New records and this config's cached retries are sent in a single open call, so retries are
    // attempted even when there are no new alerts.
    val openResult = serviceNowAlertingClient.open(
        "Opening alerts for $alertingConfig",
        ServiceNowAlertingRecords(alertToAlertingRecordMap.values + cache.getAlertsToRetry(alertingConfig))
    )
    openStatistic.withStatistics(openResult.toStatistics())
    openStatistic.stop()

    val matchStat = statisticsManager.start("Match Alerts")
    // Updated alerts are looked up against existing records, using the time range and both
    // clients.
    val updatesWithMatchingRecords = matchAlerts(
        alertingConfig,
        matchStat,
        serviceNowAlertingClient,
        vROpsAlertingClient,
        timeRange,
        updatedVROpsAlerts
    )
    matchStat.stop()

    val updateStat = statisticsManager.start("Update Alerts")
    // The range start and the UUID-to-sysId map are passed on along with the matched pairs for
    // this config.
    updateAlerts(
        updateStat,
        vROpsAlertingClient,
        serviceNowAlertingClient,
        alertingConfig,
        updatesWithMatchingRecords,
        vropsResourceUuidToSysId,
        timeRange.startTime,
        logger
    )
    updateStat.stop()
}

private fun AlertingConfig.toAlertingRecord(
    vropsHost: String,
    serviceNowClient: IServiceNowAlertingClient,
    alert: VROpsAlert
): ServiceNowAlertingRecord {
    // This exhaustive when picks the factory for the configured destination, so adding a
    // destination value forces a new branch here.
    return when (serviceNowDestination) {
        ServiceNowAlertingDestination.INCIDENT -> ServiceNowIncidentFactory.fromVROpsAlert(vropsHost, serviceNowClient, this, alert)
        ServiceNowAlertingDestination.ALERT -> ServiceNowAlertFactory.fromVROpsAlert(vropsHost, serviceNowClient, this, alert)
        ServiceNowAlertingDestination.EVENT -> ServiceNowEventFactory.fromVROpsAlert(vropsHost, serviceNowClient, this, alert)
    }
}
