package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Instant
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of alerts we've previously sent. Allows us to keep track of alerts we've sent to an external system
 * and alerts that failed to be sent that should be retried.
 */
open class AlertCache(private val cacheFile: File) {
    //UUID represents the vROps alert uuid
    private var sentAlerts : ConcurrentHashMap<UUID, Instant> = ConcurrentHashMap()
    //ConfigID represents the HashCode of the alerting config
    private var failedAlerts : ConcurrentHashMap<Int, LinkedList<ServiceNowAlertingRecord>> = ConcurrentHashMap()

    /**
     * Loading happens at construction, so a cache built on an existing file starts with its
     * previously sent alerts.
     */
    init {
        readFromDisk()
    }

    /**
     * Prune sent alert record cache and failed alerts of removed alerting configs
     */
    internal fun prune(configuration: DomainSpliceConfiguration, cutoffLastCollectionTime: Instant) {
        //Prune Sent Alerts
        val oldAlerts = sentAlerts.filter { (_, alertStartTime) -> alertStartTime.isBefore(cutoffLastCollectionTime) }
        // Forgotten alerts make shouldOpen return true again.
        oldAlerts.forEach { (alertUuid, _) -> sentAlerts.remove(alertUuid) }

        //Prune orphaned failed alerts
        val currentConfigs = configuration.alertingConfigs.map { it.hashCode() }.toHashSet()
        // Keys are config hash codes, so changing a config's hashed fields orphans its queued
        // failures and they are dropped here.
        val oldConfigs = failedAlerts.keys.filter { !currentConfigs.contains(it) }
        oldConfigs.forEach { failedAlerts.remove(it) }
    }

    /**
     * Checks if the given alert should be opened in the external system or not.
     */
    fun shouldOpen(alert: ServiceNowAlertingRecord): Boolean {
        // A record without a vROps UUID is never recorded as sent, so it is always opened.
        return alert.vROpsUUID?.let { !sentAlerts.containsKey(it) } ?: true
    }

    /**
     * Get the alerts that should be retried. Up to a max (default 1000) given.
     */
    @Synchronized
    fun getAlertsToRetry(alertingConfig: AlertingConfig, maxAlerts: Int = 1000): List<ServiceNowAlertingRecord> {
        return failedAlerts[alertingConfig.hashCode()]?.let {
            // maxAlerts must not be negative, or coerceIn throws. With 1500 queued and a max of
            // 1000, 1000 are removed and 500 stay queued.
            val returnCount = it.size.coerceIn(0, maxAlerts)
            if(returnCount == 0) {
                return@let emptyList<ServiceNowAlertingRecord>()
            } else {
                val retrieved = mutableListOf<ServiceNowAlertingRecord>()

                for(i in 1..returnCount) {
                    // Retrieved alerts leave the queue; a retry that fails again must be re-added
                    // through addFailedAlert.
                    failedAlerts[alertingConfig.hashCode()]?.remove()?.let { alert ->
                        retrieved += alert
                    }
                }

                return@let retrieved
            }
        } ?: return listOf()
    }

    @Synchronized
    fun addSentAlert(sentAlert: ServiceNowAlertingRecord) {
        // Alerts without a vROps UUID are not recorded.
        sentAlert.vROpsUUID?.let {
            sentAlerts[it] = sentAlert.openedTime ?: Instant.now()
        }
    }

    @Synchronized
    fun addFailedAlert(failedAlert: ServiceNowAlertingRecord) {
        // Failures with no alerting config are dropped and never retried.
        failedAlert.associatedAlertingConfig?.let {
            failedAlerts.getOrPut(it.hashCode()) { LinkedList() }.add(failedAlert)
        }
    }

    /**
     * Only sent alerts are written; failed alerts are held in memory alone and start empty after a
     * restart. Write errors are ignored.
     */
    fun writeToDisk() {
        try {
            FileOutputStream(cacheFile).use { fos ->
                ObjectOutputStream(fos).use { it.writeObject(this.sentAlerts) }
            }
        } catch (exception: Exception) {}
    }

    private fun readFromDisk() {
        try {
            if (cacheFile.exists()) {
                FileInputStream(cacheFile).use { fis ->
                    ObjectInputStream(fis).use {
                        // Any read failure or unexpected content leaves an empty sent-alert map.
                        val sentAlerts = it.readObject() as? ConcurrentHashMap<UUID, Instant>
                        this.sentAlerts = sentAlerts ?: ConcurrentHashMap()
                    }
                }
            }
        } catch (exception: Exception) {}
    }
}
