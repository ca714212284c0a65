/*
 * Checks the Alert Sync rules in-process: which config getAlertsByConfig picks for each alert, and
 * which client calls updateAlerts makes for matched record and alert pairs. It also checks how
 * AlertCache records sent and failed records, prunes them and survives a reread from its file.
 * decide replaces both clients with objects that only note the numbers each call received. alert
 * and record build fixtures at minute offsets from T0, tied to each other through uuid of the same
 * number.
 */
package com.garterel.domainsplice

import com.garterel.domainsplice.collection.alerting.AlertCache
import com.garterel.domainsplice.collection.alerting.IServiceNowAlertingClient
import com.garterel.domainsplice.collection.alerting.IVROpsAlertingClient
import com.garterel.domainsplice.collection.alerting.getAlertsByConfig
import com.garterel.domainsplice.collection.alerting.updateAlerts
import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.configuration.alertfilters.AlertFilters
import com.garterel.domainsplice.configuration.alertfilters.Impact
import com.garterel.domainsplice.configuration.alertfilters.ObjectTypes
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.TimeRange
import com.garterel.domainsplice.helper.TimeRangeType
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecords
import com.garterel.domainsplice.model.servicenow.ServiceNowIncident
import com.garterel.domainsplice.model.vrops.AlertControlState
import com.garterel.domainsplice.model.vrops.AlertImpact
import com.garterel.domainsplice.model.vrops.AlertStatus
import com.garterel.domainsplice.model.vrops.Criticality
import com.garterel.domainsplice.model.vrops.VROpsAlert
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules Alert Sync rests on: filters, the decisions on matched pairs, the alert cache. */
class AlertSyncRulesTest {
    @Test
    fun `each alert goes to the first config whose filters all accept it`() {
        val configs = listOf(
            AlertingConfig("caller", filters = AlertFilters(scope = ObjectTypes(setOf("VirtualMachine")), criticality = listOf(Criticality.CRITICAL))),
            AlertingConfig("caller", ServiceNowAlertingDestination.EVENT,
                filters = AlertFilters(trigger = Impact(setOf(AlertImpact.HEALTH)), collectorOrCollectorGroup = "group-1")),
            AlertingConfig("caller", ServiceNowAlertingDestination.ALERT, filters = AlertFilters(alertStatus = listOf(AlertStatus.CANCELED)))
        )
        // criticalVm also passes the second config's HEALTH and group-1 filters, yet it lands only
        // in the first; warningVm fails the CRITICAL filter and goes to the second.
        val criticalVm = alert(1, level = Criticality.CRITICAL, groups = listOf("group-1"))
        val warningVm = alert(2, groups = listOf("group-1"))
        // A WARNING, ACTIVE HostSystem alert in no group: every config rejects it.
        val otherCollector = alert(3, kind = "HostSystem")
        val canceledRisk = alert(4, AlertStatus.CANCELED, kind = "HostSystem", impact = AlertImpact.RISK)
        // The values follow the config order, and otherCollector appears in none of them, so three
        // single-alert lists are expected.
        assertEquals(listOf(listOf(criticalVm), listOf(warningVm), listOf(canceledRisk)),
            getAlertsByConfig(configs, listOf(criticalVm, warningVm, otherCollector, canceledRisk)).values.toList())
    }

    @Test
    fun `matched pairs suspend, reopen, update, close or take notes by the record's and the alert's times`() = runBlocking {
        val pairs = listOf(
            record(1, closed = T0 + 20) to alert(1),                                        // closed after start: suspend
            record(2, closed = T0 + 20) to alert(2, start = T0 + 30),                       // closed before start: reopen
            record(3, closed = T0 + 20) to alert(3, control = AlertControlState.SUSPENDED), // already suspended: notes only
            record(4, ci = CI_OLD) to alert(4),                                             // other CI: update
            record(5, updated = T0 + 30) to alert(5, AlertStatus.CANCELED),                 // updated before cancel: close
            record(6, updated = T0 + 50) to alert(6, AlertStatus.CANCELED),                 // updated after cancel: platform reopen
            record(7, closed = T0 + 20, updated = T0 - 60) to alert(7)                      // not updated in the window: no notes
        )
        val calls = decide(AlertingConfig("caller"), pairs)
        // The map must match exactly. open is never called for these pairs, and every other call
        // still leaves its key when given an empty list, as the second assertion shows with
        // suspend.
        assertEquals(mapOf("suspend" to listOf(1, 7), "reopen" to listOf(2), "update" to listOf(4), "close" to listOf(5),
            "reopenAlert" to listOf(6), "notes" to listOf(1, 2, 3, 4, 5, 6)), calls)

        // Without retrieveUpdates a closed record neither suspends its alert nor brings notes back.
        assertEquals(mapOf("suspend" to listOf(), "reopen" to listOf(2), "update" to listOf(4), "close" to listOf(5),
            "reopenAlert" to listOf(), "notes" to listOf<Int>()), decide(AlertingConfig("caller", retrieveUpdates = false), pairs))
    }

    @Test
    fun `the cache skips sent alerts until pruned, keeps them on disk and hands failed records back once`(@TempDir dir: Path) {
        val file = dir.resolve("alert_cache.bin").toFile()
        val config = AlertingConfig("caller")
        val now = Instant.now()
        // Opened 25 hours ago, so the 24-hour cutoff below prunes it; recent, one hour old, stays.
        val old = record(1, opened = now - Duration.ofHours(25))
        val recent = record(2, opened = now - Duration.ofHours(1))
        // The config link lets getAlertsToRetry find the record and lets prune check whether its
        // config is still configured.
        val failed = record(3).apply { associatedAlertingConfig = config }
        val cache = AlertCache(file)
        listOf(old, recent).forEach(cache::addSentAlert)
        cache.addFailedAlert(failed)
        // A sent record is found again by the alert UUID in its short description.
        assertFalse(cache.shouldOpen(old))
        // A record whose description carries no alert UUID is never recorded as sent.
        val withoutUuid = record(4).copy(shortDescription = "alert 4").also(cache::addSentAlert)
        assertTrue(cache.shouldOpen(withoutUuid))

        // The config is still listed, so prune keeps the failed record and drops only sent records
        // opened before the cutoff.
        cache.prune(DomainSpliceConfiguration(null, alertingConfigs = listOf(config)), now - Duration.ofHours(24))
        cache.writeToDisk()
        // A new cache on the same file shows what writeToDisk kept: old was pruned and may open
        // again, recent may not.
        val reread = AlertCache(file)
        assertEquals(listOf(true, false), listOf(old, recent).map { reread.shouldOpen(it) })
        // The failed record is handed back once and then forgotten, so the next call returns an
        // empty list.
        assertEquals(listOf(failed), cache.getAlertsToRetry(config))
        assertEquals(listOf<ServiceNowAlertingRecord>(), cache.getAlertsToRetry(config))

        // Failed records of a config no longer configured are dropped.
        cache.addFailedAlert(failed)
        // This configuration lists no alerting configs, so the failed record of config goes.
        cache.prune(DomainSpliceConfiguration(null), now - Duration.ofHours(24))
        assertEquals(listOf<ServiceNowAlertingRecord>(), cache.getAlertsToRetry(config))
    }

    /** Runs updateAlerts on [pairs] and returns the record or alert numbers each call was given. */
    private suspend fun decide(config: AlertingConfig, pairs: List<Pair<ServiceNowIncident, VROpsAlert>>): Map<String, List<Int>> {
        // Each call overwrites its own key, so the map holds the last list given to each call, and
        // a call never made leaves no key.
        val calls = mutableMapOf<String, List<Int>>()
        // systemId is the record's number as a string, so the non-null assertion and toInt hold
        // for records built by record().
        fun records(name: String, items: Iterable<ServiceNowAlertingRecord>) =
            RestResultStatisticHolder<ServiceNowAlertingRecord>(listOf()).also { calls[name] = items.map { it.systemId!!.toInt() } }
        // The alert id is uuid(n), whose last character is n; only single-digit numbers read back
        // correctly.
        fun alerts(name: String, items: List<VROpsAlert>) =
            RestResultStatisticHolder<VROpsAlert>(listOf()).also { calls[name] = items.map { it.id.takeLast(1).toInt() } }
        val serviceNow = object : IServiceNowAlertingClient {
            override val states: Map<String, Any> = mapOf()
            override suspend fun retrieve(timeRangeType: TimeRangeType, timeRange: TimeRange) = ServiceNowAlertingRecords()
            override suspend fun retrieve(scopeName: String, vROpsAlerts: List<VROpsAlert>) = ServiceNowAlertingRecords()
            override suspend fun open(scopeName: String, alertingRecords: ServiceNowAlertingRecords) = records("open", alertingRecords)
            override suspend fun reopen(scopeName: String, alertingRecords: ServiceNowAlertingRecords) = records("reopen", alertingRecords)
            override suspend fun update(scopeName: String, alertingRecords: ServiceNowAlertingRecords) = records("update", alertingRecords)
            override suspend fun close(scopeName: String, alertingRecords: ServiceNowAlertingRecords) = records("close", alertingRecords)
        }
        val platform = object : IVROpsAlertingClient {
            override suspend fun getAlert(id: UUID): VROpsAlert? = null
            override suspend fun suspend(scopeName: String, vROpsAlerts: List<VROpsAlert>, suspendMinutes: Int) = alerts("suspend", vROpsAlerts)
            override suspend fun reopen(scopeName: String, vROpsAlerts: List<VROpsAlert>) = alerts("reopenAlert", vROpsAlerts)
            override suspend fun updateMetadata(scopeName: String, configuration: AlertingConfig, alertPairs: List<Pair<VROpsAlert, ServiceNowAlertingRecord>>) =
                alerts("notes", alertPairs.map { it.first })
        }
        // Each record is copied so that changes made by one run don't carry into the second decide
        // on the same pairs. Every alert's resource maps to CI_NEW, so only record 4's CI differs.
        updateAlerts(StatisticManager(null).start("Update Alerts"), platform, serviceNow, config,
            pairs.map { (record, alert) -> record.copy() to alert }, pairs.associate { it.second.resourceReference!! to CI_NEW },
            T0, makeLogger(null, "test"))
        return calls
    }

    /**
     * Lets T0 + 20 read as twenty minutes after T0.
     */
    private operator fun Instant.plus(minutes: Int): Instant = plus(Duration.ofMinutes(minutes.toLong()))
    private operator fun Instant.minus(minutes: Int): Instant = minus(Duration.ofMinutes(minutes.toLong()))

    /**
     * Eleven zeros and n form a 36-character UUID only for n from 0 to 9.
     */
    private fun uuid(n: Int) = "00000000-0000-0000-0000-00000000000$n"

    /**
     * A canceled alert gets its cancel time at T0 + 40, which record 5 is updated before and
     * record 6 after.
     */
    private fun alert(n: Int, status: AlertStatus = AlertStatus.ACTIVE, start: Instant = T0 + 10,
                      control: AlertControlState = AlertControlState.OPEN, level: Criticality = Criticality.WARNING,
                      kind: String = "VirtualMachine", impact: AlertImpact = AlertImpact.HEALTH, groups: List<String> = listOf()) =
        VROpsAlert("alert $n", uuid(n), "definition", level, null, status, control, impact, start,
            if (status == AlertStatus.CANCELED) T0 + 40 else null, start, "res-$n", "resource $n", kind, "VMWARE",
            listOf(), groups, null, null, null)

    /** An incident of alert [n], inactive when [closed] is given, updated in the window unless [updated] says otherwise. */
    private fun record(n: Int, closed: Instant? = null, updated: Instant = closed ?: (T0 + 15), ci: String? = CI_NEW, opened: Instant? = null) =
        ServiceNowIncident("$n", closed == null, if (closed == null) 1 else 7, opened, updated, closed, null, null, "caller",
            "alert $n - ${uuid(n)}", null, null, ci, null, null)

    private companion object {
        // A fixed instant keeps the minute offsets reproducible.
        val T0: Instant = Instant.parse("2024-01-01T10:00:00Z")
        // Two distinct CI values. Record 4 carries CI_OLD while the CI map gives CI_NEW, and that
        // difference makes it an update.
        const val CI_OLD = "0123456789abcdef0123456789abcdef"
        const val CI_NEW = "fedcba9876543210fedcba9876543210"
    }
}
