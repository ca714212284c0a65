/*
 * Reconciles vROps alerts with ServiceNow alerting records in two stages. matchAlerts pairs each
 * ServiceNow record with an alert through the record's vROps UUID. It uses the supplied alerts
 * first and asks vROps only when the UUID isn't among them, then requests ServiceNow records for
 * the alerts still unpaired. updateAlerts takes pairs of that shape and sorts each one into
 * reopen, CI update, close, suspend, vROps reopen or metadata lists, then sends each list as one
 * batched call. Both functions add their counts to the statistic group passed in.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.TimeRange
import com.garterel.domainsplice.helper.TimeRangeType
import com.garterel.domainsplice.helper.asString
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecords
import com.garterel.domainsplice.model.servicenow.SysIdFormatException
import com.garterel.domainsplice.model.servicenow.toSysId
import com.garterel.domainsplice.model.vrops.AlertControlState
import com.garterel.domainsplice.model.vrops.AlertStatus
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonException
import java.time.Instant
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext

suspend fun matchAlerts(
        alertingConfig: AlertingConfig,
        matchingAlerts: StatisticManager.TimedStatisticGroup,
        serviceNowClient: IServiceNowAlertingClient,
        vROpsClient: IVROpsAlertingClient,
        timeRange: TimeRange,
        vROpsAlerts: List<VROpsAlert>
): List<Pair<ServiceNowAlertingRecord, VROpsAlert>> {
    // associateBy keeps the last alert for a repeated id, so duplicate ids collapse to one lookup
    // entry.
    val vROpsAlertsById = vROpsAlerts.associateBy { it.id }
    // Alerts are removed from this set once paired, so after the first stage it holds only alerts
    // that no updated record referenced.
    val unmatchedAlerts = vROpsAlerts.toMutableSet()


    val serviceNowAlertingRecords = serviceNowClient.retrieve(
            TimeRangeType.UPDATE,
            timeRange
    )
    // Each record is matched concurrently; alerts not found locally are fetched from vROps
    val scopeName = "Getting Matched Alerts for $alertingConfig"
    // The scope is built from the caller's context, so the async children run under the caller's
    // job and dispatcher rather than a detached scope.
    val currentScope = CoroutineScope(currentCoroutineContext())
    // map starts every lookup before any await, and mapNotNull then awaits them in order, so the
    // result keeps the record order and drops records that found no alert.
    val matchedAlerts = serviceNowAlertingRecords.map {
        currentScope.async(CoroutineName(scopeName)) {
            // A record with no vROps UUID cannot be paired and yields null.
            val id = it.vROpsUUID ?: return@async null
            (vROpsAlertsById[id.asString()]
                    ?: vROpsClient.getAlert(id))?.also { alert -> unmatchedAlerts.remove(alert) }?.let { alert ->
                it to alert
            }
        }
    }.mapNotNull { it.await() }
    // This second query looks up records by the alerts left unpaired, which catches records not
    // updated within the time range.
    val additionalServiceNowAlertingRecords = serviceNowClient.retrieve(
            "Getting Additional Alerts for $alertingConfig",
            unmatchedAlerts.toList()
    )
    // Unlike the first stage, these records are matched only against the supplied alerts, and
    // vROps is not queried.
    val additionalMatchedAlerts = additionalServiceNowAlertingRecords.mapNotNull {
        val id = it.vROpsUUID ?: return@mapNotNull null
        (vROpsAlertsById[id.asString()])?.let { alert ->
            it to alert
        }
    }


    // Counts cover both stages, e.g. 10 records with 7 paired plus 3 additional with 2 paired
    // gives 13 found and 9 matched.
    matchingAlerts.withStatistics(
            Statistic(
                    "ServiceNow Alerting Records Found",
                    serviceNowAlertingRecords.size + additionalServiceNowAlertingRecords.size,
                    listOf("Alert", "ServiceNow")
            ),
            Statistic(
                    "ServiceNow / vROps Alerts Matched",
                    matchedAlerts.size + additionalMatchedAlerts.size,
                    listOf("Alert")
            )
    )

    return matchedAlerts + additionalMatchedAlerts
}

suspend fun updateAlerts(
        updateAlertsStatistics: StatisticManager.TimedStatisticGroup,
        vROpsClient: IVROpsAlertingClient,
        serviceNowClient: IServiceNowAlertingClient,
        alertingConfig: AlertingConfig,
        matchedAlerts: List<Pair<ServiceNowAlertingRecord, VROpsAlert>>,
        vropsResourceUuidToSysId: Map<String, String>,
        lastCollectionTime: Instant,
        logger: SimpleLogger
) {
    // Changes are only collected during the loop, and the remote calls come after it.
    val closed = mutableListOf<ServiceNowAlertingRecord>()
    val reopened = mutableListOf<ServiceNowAlertingRecord>()
    val updated = mutableListOf<ServiceNowAlertingRecord>()
    val updateVROpsAlertMetadata = mutableListOf<Pair<VROpsAlert, ServiceNowAlertingRecord>>()
    val suspendVROpsAlerts = mutableListOf<VROpsAlert>()
    val reopenVROpsAlerts = mutableListOf<VROpsAlert>()
    for ((alertingRecord, alert) in matchedAlerts) {
        // A failure on one pair is logged and the loop moves on to the next pair.
        try {
            // Metadata is queued whatever the alert status, but only when updatedTime is present
            // and strictly after the last collection.
            if (alertingRecord.updatedTime?.isAfter(lastCollectionTime) == true && alertingConfig.retrieveUpdates) {
                updateVROpsAlertMetadata.add(alert to alertingRecord)
            }
            // Statuses other than NEW, ACTIVE, UPDATED and CANCELED fall through to the empty
            // branch.
            when (alert.status) {
                AlertStatus.NEW,
                AlertStatus.ACTIVE,
                AlertStatus.UPDATED -> {
                    val relatedCi = vropsResourceUuidToSysId[alert.resourceReference]

                    //If the alert is suspended in vROps, we don't want to override it
                    if (alert.controlState == AlertControlState.SUSPENDED) continue
                    // For an inactive record, a close after the alert's start suspends the alert,
                    // and a close before it reopens the record. An equal time or a null closedTime
                    // changes nothing.
                    if (!alertingRecord.isActive) {
                        if (alertingRecord.closedTime?.isAfter(alert.startTime) == true && alertingConfig.retrieveUpdates) {
                            suspendVROpsAlerts.add(alert)
                        } else if (alertingRecord.closedTime?.isBefore(alert.startTime) == true) {
                            reopened.add(alertingRecord)
                        }
                    } else if (relatedCi != null && shouldUpdateAlertingRecord(alertingRecord, relatedCi)) {
                        updated.add(alertingRecord.withCi(relatedCi))
                    }
                }

                AlertStatus.CANCELED -> {
                    if (alertingRecord.isActive) {
                        // An active record updated after the cancel reopens the vROps alert. With
                        // no update time, or one before the cancel, the record is closed. Any
                        // other case leaves both unchanged.
                        if (alertingRecord.updatedTime?.isAfter(alert.cancelTime) == true && alertingConfig.retrieveUpdates) {
                            reopenVROpsAlerts.add(alert)
                        } else if (alertingRecord.updatedTime == null || alertingRecord.updatedTime?.isBefore(
                                        alert.cancelTime
                                ) == true
                        )
                            closed.add(alertingRecord)
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            logger.warn("Caught exception when comparing alert $alert to Service Now Alerting Record $alertingRecord", e)
        }

    }

    // Each list goes out as a single batch, even when it is empty.
    val reopenedStats = serviceNowClient.reopen("Reopening ServiceNow Alerts", ServiceNowAlertingRecords(reopened))
    val updatedStats = serviceNowClient.update("Updating ServiceNow Alerts", ServiceNowAlertingRecords(updated))
    val closedStats = serviceNowClient.close("Closing ServiceNow Alerts", ServiceNowAlertingRecords(closed))
    val suspendedStats =
            vROpsClient.suspend("Suspend Aria Operations Alerts for $alertingConfig", suspendVROpsAlerts, alertingConfig.vropsSuspendMinutes)
    vROpsClient.reopen("Reopen Aria Operations Alerts for $alertingConfig", reopenVROpsAlerts)
    val updateAlertsStats =
            vROpsClient.updateMetadata("Update Metadata for $alertingConfig", alertingConfig, updateVROpsAlertMetadata)

    // Results from five of the batch calls are appended to the group.
    updateAlertsStatistics.withStatistics(closedStats.toStatistics())
    updateAlertsStatistics.withStatistics(reopenedStats.toStatistics())
    updateAlertsStatistics.withStatistics(updatedStats.toStatistics())
    updateAlertsStatistics.withStatistics(suspendedStats.toStatistics())
    updateAlertsStatistics.withStatistics(updateAlertsStats.toStatistics())
}


/**
 * This returns true when the CI differs, when associatedCi is null, or when it cannot be parsed,
 * so a missing or malformed CI gets overwritten.
 */
private fun shouldUpdateAlertingRecord(alertingRecord: ServiceNowAlertingRecord, relatedCi: String): Boolean {
    return try {
        alertingRecord.associatedCi?.toSysId() != relatedCi
    } catch (e: JsonException) {
        true
    } catch (e: SysIdFormatException) {
        true
    }
}
