package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.toLabel
import com.garterel.domainsplice.helper.tryDig
import com.garterel.domainsplice.httpclients.NonRecoverableResponseCode
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.httpclients.VROpsClientException
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.domainsplice.model.vrops.VROpsAlertNote
import com.garterel.domainsplice.model.vrops.getVROpsAlert
import com.garterel.domainsplice.model.vrops.getVROpsAlertNotes
import com.garterel.pendant.JsonObject
import com.vmware.vrops.logging.AdapterLoggerFactory
import io.ktor.client.statement.HttpStatement
import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.coroutines.coroutineContext

class VROpsAlertClient(
    val vROpsClient: VROpsClient,
    private val resourceCache: ResourceCache,
    loggerFactory: AdapterLoggerFactory?
) : IVROpsAlertingClient {

    internal val logger: SimpleLogger = loggerFactory.makeLogger(javaClass.name)

    override suspend fun getAlert(id: UUID): VROpsAlert? {
        return try {
            val vROpsAlertJson = vROpsClient.getAlertById(id)
            vROpsAlertJson.getVROpsAlert(resourceCache, logger)
        } catch (e: VROpsClientException) {
            // Only a 404 means the alert is absent and maps to null. Every other client error
            // reaches the caller.
            if (e.responseCode == NonRecoverableResponseCode.STATUS_NOT_FOUND.code) {
                null
            } else {
                throw e
            }
        }
    }

    override suspend fun suspend(
        scopeName: String,
        vROpsAlerts: List<VROpsAlert>,
        suspendMinutes: Int
    ): RestResultStatisticHolder<VROpsAlert> {
        val suspendStatistics = RestResultStatisticHolder<VROpsAlert>(listOf("Alert", "vROps", "Suspended"), true)

        // This scope reuses the caller's context and Job, so each async runs as a child of the
        // calling coroutine and is cancelled with it.
        val currentScope = CoroutineScope(coroutineContext)
        vROpsAlerts.map {
            currentScope.async(CoroutineName(scopeName)) {
                AlertSuspendTask(it, suspendStatistics, this@VROpsAlertClient, suspendMinutes)()
            }
        }.mapNotNull {
            it.await()
        }

        return suspendStatistics
    }

    /**
     * Suspends an [VROpsAlert] in vROps, returning a boolean depending on if the suspend succeeded or not.
     *
     * @param alert The [VROpsAlert] to suspend
     * @param suspendMinutes The number of minutes that the VROpsAlert should suspend for.
     *
     * @return [Boolean] representing the result of the suspension
     */
    internal suspend fun suspendAlert(alert: VROpsAlert, suspendMinutes: Int): Boolean {
        // suspendMinutes goes into the query string as given, with no range check here.
        val resourcePath = "suite-api/api/alerts?action=suspend&minutes=$suspendMinutes"
        // One request per alert: the uuids list always holds a single id.
        val body = jsonObject("uuids" to listOf(alert.id))

        val response = vROpsClient.post<HttpStatement>(resourcePath, body).execute()

        // Any status below 300 counts as success; anything else is false rather than an exception.
        return response.status.value < 300
    }

    override suspend fun reopen(scopeName: String, vROpsAlerts: List<VROpsAlert>): RestResultStatisticHolder<VROpsAlert> {
        val reopenStatistics = RestResultStatisticHolder<VROpsAlert>(listOf("Alert", "vROps", "Reopened"), true)

        val currentScope = CoroutineScope(coroutineContext)
        // Same fan-out as suspend: one async per alert in the caller's Job, all awaited before
        // returning.
        vROpsAlerts.map {
            currentScope.async(CoroutineName(scopeName)) {
                ReopenAlertTask(it, reopenStatistics, this@VROpsAlertClient)(this)
            }
        }.mapNotNull { it.await() }

        return reopenStatistics
    }

    /**
     * Reopens a vROps alert.
     *
     * **NOTE:** This method currently always returns false.
     *
     * @param alert The [VROpsAlert] to reopen
     *
     * @return [Boolean] representing the result of the reopen
     */
    internal fun reopenAlert(alert: VROpsAlert): Boolean {
        return false
    }

    override suspend fun updateMetadata(
        scopeName: String,
        configuration: AlertingConfig,
        alertPairs: List<Pair<VROpsAlert, ServiceNowAlertingRecord>>
    ): RestResultStatisticHolder<VROpsAlert> {
        val metadataStatistics = RestResultStatisticHolder<VROpsAlert>(listOf("Alert", "vROps", "Updated Metadata"), true)
        val currentScope = CoroutineScope(coroutineContext)

        // One async per alert and record pair. All run concurrently in the caller's Job and are
        // awaited before metadataStatistics is returned.
        alertPairs.map {
            currentScope.async(CoroutineName(scopeName)) {
                updateMetadataForAlert(this@VROpsAlertClient, it, metadataStatistics, configuration)
            }
        }.mapNotNull {
            it.await()
        }

        return metadataStatistics
    }


    /**
     * Adds any ServiceNow metadata to a vROps for that needs to be specified, such as assigned users, incident numbers, etc.
     *
     * @param configuration The adapter's alerting configuration metadata
     * @param alert The [VROpsAlert] that should have the ServiceNow metadata added
     * @param alertingRecord The [ServiceNowAlertingRecord] for the [VROpsAlert] that is linked by the adapter
     *
     * @return [Boolean] representing the result of adding ServiceNow metadata to the vROps Alert
     */
    internal suspend fun addServiceNowMetadata(
        configuration: AlertingConfig,
        alert: VROpsAlert,
        alertingRecord: ServiceNowAlertingRecord
    ): Boolean {
        var result = true

        // Retrieve the list of [VROpsAlertNote]s from vROps that should be used to compare against ServiceNow data
        val allAlertNotes = vROpsClient.getAlertNotes(alert).getVROpsAlertNotes()
        // Must stay newest first; the lookup in the private overload takes the first match as the
        // current value.
        val alertNotes = allAlertNotes.sortedByDescending { it.creationTimeUTC }

        // Iterate in reverse order of all of the ServiceNow elements that need to be added to vROps as a note
        configuration.serviceNowElementsToRetrieve.reversed().forEach { key ->
            val elementValue = alertingRecord.getElementValue(key)
            val context = "ServiceNow '${toLabel(key)}' is"
            // A record with no json also lands here as blank, because getElementValue returns ""
            // for it.
            val data = if (elementValue.isBlank()) "not set" else "set to '$elementValue'"
            // The call comes before `&& result` so every element still gets its note after an
            // earlier one fails. Swapping the operands would skip all later elements once result
            // is false.
            result = addServiceNowMetadata(alert, alertNotes, context, data) && result
        }

        // True only if every note was added or already up to date
        return result
    }

    /**
     * Extension method on [ServiceNowAlertingRecord] that retrieves an element from the record's [JsonObject]
     *
     * @param [element] The element that should be retrieved from the [JsonObject]
     *
     * @return [String] value of the element in the [JsonObject]; an empty string will be returned if the record has no [JsonObject]
     */
    private fun ServiceNowAlertingRecord.getElementValue(element: String): String {

        val recordJson = json
        // Without json every element resolves to "", which callers report as "not set".
        if (recordJson == null) {
            logger.warn("An $destination is missing its json representation")
            return ""
        }

        // Define the warning message for when a value is not found for the element
        val warnMsg = "An $destination is missing key '$element' expected for the note."
        return tryDig(
            logger,
            warnMsg,
            ElementDisplayValue(recordJson, element),
            ElementValue(recordJson, element),
            ElementString(recordJson, element)
        )
    }

    /**
     * Adds a new note to the alert with [context] serving as the first part of the note and
     * [data] serving as the second/third part of the note.
     *
     * A new note will only be added to the alert if the last note with [context] as the first part of the note
     * doesn't match what the new note would be; skip adding if the two match.
     *
     * @param alert The [VROpsAlert] that should have the metadata added to it
     * @param alertNotes The list of [VROpsAlertNote]s to compare against to see if the data has changed
     * @param context The first part of the note, meant to be a high level description as to what data the
     * note contains and should **NOT** be programmatically changed
     * @param data The second/third part of the note, meant to store data or serve as a description on what the
     * data means; this part of the note may need to change.
     *
     * @return [Boolean] representing the result of adding the metadata to the alert in vROps
     */
    private suspend fun addServiceNowMetadata(
        alert: VROpsAlert,
        alertNotes: List<VROpsAlertNote>,
        context: String,
        data: Any
    ): Boolean {

        // Notes are sorted newest first, so this finds the latest note for this context. The
        // trailing space keeps one context from matching another that only extends it. With no
        // such note the comparison below is false and a note is added.
        val mostRecentNote = alertNotes.firstOrNull { it.note.startsWith("$context ") }
        // For a context "ServiceNow 'X' is" and a value "v", the note compared and posted is
        // "ServiceNow 'X' is set to 'v'". A blank value gives "ServiceNow 'X' is not set".
        return if (mostRecentNote?.note == "$context $data") {
            logger.debug("Last note with context '$context' is up to date")
            true
        } else {
            logger.debug("Last note with context '$context' has old data or does not exist")
            addNote(alert, "$context $data")
        }
    }

    /**
     * Adds a new note to the vROps alert
     * @param alert The [VROpsAlert] that should have the note added to it
     * @param note The note to add to the vROps alert
     */
    private suspend fun addNote(alert: VROpsAlert, note: String): Boolean {
        val resourcePath = "suite-api/api/alerts/${alert.id}/notes"
        val body = jsonObject("content" to note)

        val response = vROpsClient.post<HttpStatement>(resourcePath, body).execute()

        // Same rule as suspendAlert: a status below 300 counts as a successful note.
        return response.status.value < 300
    }

}
