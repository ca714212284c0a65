/*
 * Reads and writes ServiceNow alerting records (incidents, alerts or events, picked by
 * alertingConfig.serviceNowDestination) through the ServiceNow Table API. Reads build a query on
 * the destination table and turn the JSON reply into ServiceNowAlertingRecords. Writes go through
 * per-record open, reopen, updateCi and close calls, which POST or PUT JSON built by the
 * destination's factory and count a status below 300 as success. The batch operations run each
 * record as a child coroutine of the caller and gather the outcomes in a
 * RestResultStatisticHolder. The states map is loaded lazily from sys_choice on first use and maps
 * configured state labels to the values that reopen and close send.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.collection.alerting.AlertCache
import com.garterel.domainsplice.collection.alerting.IServiceNowAlertingClient
import com.garterel.domainsplice.collection.alerting.ServiceNowAlertCache
import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.helper.RestResultStatisticHolder
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.helper.TimeRange
import com.garterel.domainsplice.helper.TimeRangeType
import com.garterel.domainsplice.httpclients.AfterDate
import com.garterel.domainsplice.httpclients.BeforeDate
import com.garterel.domainsplice.httpclients.Display
import com.garterel.domainsplice.httpclients.HasValue
import com.garterel.domainsplice.httpclients.ListRequestParameter
import com.garterel.domainsplice.httpclients.Query
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.servicenow.ServiceNowAlert
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecords
import com.garterel.domainsplice.model.servicenow.ServiceNowEvent
import com.garterel.domainsplice.model.servicenow.ServiceNowIncident
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.collapse
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode
import com.vmware.vrops.logging.AdapterLoggerFactory
import io.ktor.client.statement.HttpStatement
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

/**
 * Service Client which retrieves and sends (update/insert) alerting records.
 *
 * @property alertingConfig adapter instance configuration used to properly configure the state and validity of each servicenow alert
 * @property client servicenow client
 */
class ServiceNowTableApiAlertingClient(
    internal val client: ServiceNowClient,
    internal val alertingConfig: AlertingConfig,
    loggerFactory: AdapterLoggerFactory? = null,
    internal val cache: AlertCache = ServiceNowAlertCache
) : IServiceNowAlertingClient {

   internal val logger = makeLogger(loggerFactory, this::class.java.name)

    /**
     * Loaded on first access, which blocks the calling thread while sys_choice is queried.
     * Incident states are stored as Int and alert and event states as String, which is why reopen
     * and close read them with as? Int or as? String. For incidents, a choice value that is not
     * numeric makes toInt throw here.
     */
    override val states: Map<String, Any> by lazy {
        runBlocking(CoroutineName("Initialize Alert Client States for Alert Config $alertingConfig")) {
            val destination = alertingConfig.serviceNowDestination
            val stringStates = getStates(destination)
            if (destination == ServiceNowAlertingDestination.INCIDENT) asIntegerStates(stringStates) else stringStates
        }
    }

    /**
     * Retrieve sent alerts for a given time range type. A null column for a time range type will result in an empty set.
     */
    override suspend fun retrieve(
        timeRangeType: TimeRangeType,
        timeRange: TimeRange
    ): ServiceNowAlertingRecords {
        // Alert and event destinations have no column for TimeRangeType.CLOSE, so a close lookup
        // on them ends here with empty records and makes no request.
        val timeRangeColumn = getTimeRangeColumn(
            alertingConfig.serviceNowDestination,
            timeRangeType
        ) ?: return ServiceNowAlertingRecords()
        val resource = ServiceNowResourceType(alertingConfig.serviceNowDestination.table)
        // Only records whose caller_id matches the configured caller and whose time column falls
        // between the range's start and end are returned. The caller id is resolved to a sys_id
        // when a user with that user_name exists, and otherwise the raw configured value is used.
        val query = Query()
            .add(HasValue("caller_id", CallerIdQueryValues[client, logger, alertingConfig.callerId]))
            .add(AfterDate(timeRangeColumn, timeRange.startTime))
            .add(BeforeDate(timeRangeColumn, timeRange.endTime))
        // Display ALL asks ServiceNow for both raw and display values of reference fields, which
        // getUserName relies on when it reads caller_id.
        val displayAll = Display(Display.Type.ALL)
        val fields = when (alertingConfig.serviceNowDestination) {
            ServiceNowAlertingDestination.EVENT -> ServiceNowEvent.fields
            ServiceNowAlertingDestination.ALERT -> ServiceNowAlert.fields
            ServiceNowAlertingDestination.INCIDENT -> ServiceNowIncident.fields
        }
        // Any extra configured element names are added to the destination's field list before the
        // request, so they come back in the reply.
        alertingConfig.serviceNowElementsToRetrieve.map { fields.add(it) }
        val params = listOf(query, displayAll, fields)
        val resultNode = client.getCIsForClass(resource, params)

        // A null second argument is passed through unchanged. The lambda tells the conversion how
        // to turn each record's caller_id into a user name.
        return resultNode.toServiceNowAlertingRecords(
            alertingConfig,
            null
        ) { jsonObject -> getUserName(jsonObject, "caller_id") }
    }

    /**
     * Retrieve sent alerts for a list of vROps alerts in chunks
     */
    override suspend fun retrieve(
        scopeName: String,
        vROpsAlerts: List<VROpsAlert>
    ): ServiceNowAlertingRecords {
        // The alerts are split so that each request URL stays within the length worked out by
        // determineSnowAlertingChunkSize. For example, 60 alerts with a chunk size of 27 give
        // chunks of 27, 27 and 6.
        val chunks = vROpsAlerts.chunked(determineSnowAlertingChunkSize())

        // The scope reuses the caller's coroutine context, so each chunk request is a child of the
        // caller's job, and a failing chunk cancels its siblings and the caller. Chunks run
        // concurrently and are awaited in order. Chunks that yield null are dropped.
        val alertingRecords = with(CoroutineScope(coroutineContext)) {
            chunks.map { chunk ->
                async(CoroutineName(scopeName)) {
                    retrieveChunk(chunk)
                }
            }.mapNotNull { it.await() }
        }
        // The per-chunk record sets are merged into one ServiceNowAlertingRecords.
        return alertingRecords.collapse()
    }

    override suspend fun open(
        scopeName: String,
        alertingRecords: ServiceNowAlertingRecords
    ): RestResultStatisticHolder<ServiceNowAlertingRecord> {
        // All concurrent open coroutines share this holder, and it is returned once every one of
        // them has finished.
        val openedStatistics =
            RestResultStatisticHolder<ServiceNowAlertingRecord>(listOf("Alert", "ServiceNow", "Opened"), true)

        with(CoroutineScope(coroutineContext)) {
            // Records the cache says should not be opened are skipped and never appear in the
            // returned statistics. awaitAll waits for all opens and rethrows the first failure.
            alertingRecords.filter { cache.shouldOpen(it) }.map {
                async(CoroutineName(scopeName)) {
                    // Each record's success flag is stored against it in the shared statistics
                    // holder, and the record is noted in the cache as sent or failed.
                    openAndRecord(this@ServiceNowTableApiAlertingClient, it, openedStatistics)
                }
            }.awaitAll()
        }
        return openedStatistics
    }

    override suspend fun reopen(
        scopeName: String,
        alertingRecords: ServiceNowAlertingRecords
    ): RestResultStatisticHolder<ServiceNowAlertingRecord> {
        val reopenedStatistics =
            RestResultStatisticHolder<ServiceNowAlertingRecord>(listOf("Alert", "ServiceNow", "Reopened"), true)

        with(CoroutineScope(coroutineContext)) {
            // Every record is reopened concurrently with no cache filter; awaitAll rethrows the
            // first failure.
            alertingRecords.map {
                async(CoroutineName(scopeName)) {
                    reopenOneRecord(it, reopenedStatistics)
                }
            }.awaitAll()
        }
        return reopenedStatistics
    }

    override suspend fun update(
        scopeName: String,
        alertingRecords: ServiceNowAlertingRecords
    ): RestResultStatisticHolder<ServiceNowAlertingRecord> {
        val updatedStatistics =
            RestResultStatisticHolder<ServiceNowAlertingRecord>(listOf("Alert", "ServiceNow", "CMDB CI Updated"), true)

        with(CoroutineScope(coroutineContext)) {
            // Every record is updated concurrently, and each outcome lands in the shared holder.
            alertingRecords.map {
                async(CoroutineName(scopeName)) {
                    updateAlertingRecord(it, updatedStatistics)
                }
            }.awaitAll()
        }
        return updatedStatistics
    }

    override suspend fun close(
        scopeName: String,
        alertingRecords: ServiceNowAlertingRecords
    ): RestResultStatisticHolder<ServiceNowAlertingRecord> {
        val closedStatistics =
            RestResultStatisticHolder<ServiceNowAlertingRecord>(listOf("Alert", "ServiceNow", "Closed"), true)

        with(CoroutineScope(coroutineContext)) {
            // Every record is closed concurrently, and each outcome lands in the shared holder.
            alertingRecords.map {
                async(CoroutineName(scopeName)) {
                    closeAndRecord(it, closedStatistics)
                }
            }.awaitAll()
        }
        return closedStatistics
    }

    /**
     * The labels and values of the state choices for the destination's table come from the
     * sys_choice table, matched on table name and the destination's state element.
     */
    internal suspend fun getStates(destination: ServiceNowAlertingDestination): Map<String, String> {
        val resource = ServiceNowResourceType("sys_choice")
        val params: List<ListRequestParameter<*>> = listOf(
            Query()
                .add(HasValue("name", destination.table))
                .add(HasValue("element", destination.stateElement)),
            ReturnedFields().add("label").add("value")
        )
        val resultNode = client.getCIsForClass(resource, params)

        return getStates(resultNode)
    }

    /**
     * A value such as "2" becomes 2. A value that is not a number throws NumberFormatException.
     */
    internal fun asIntegerStates(stringStates: Map<String, String>): Map<String, Int> =
        stringStates.mapValues { it.value.toInt() }

    /**
     * A reply whose overall shape cannot be read yields an empty map. In that case reopen and
     * close fall back to the DEFAULT states of each record type.
     */
    private fun getStates(node: ObjectNode): Map<String, String> {
        val result: Map<String, String>
        try {
            val root = node.asDocumentRoot()
            // Entries lacking a readable label or value are skipped with a warning rather than
            // failing the whole map. If two entries share a label, toMap keeps the later one.
            result = root.dig("result").asJsonArray().mapNotNull {
                val sourceElement = it.asJsonObject()
                try {
                    Pair(
                        sourceElement.dig("label").asString(),
                        sourceElement.dig("value").asString()
                    )
                } catch (jsonException: JsonException) {
                    logger.warnAndDebug(
                        "Could not get state label to value mapping to a JSON exception: ${jsonException.message}",
                        jsonException
                    )
                    null
                }
            }.toMap()
        } catch (jsonException: JsonException) {
            logger.warnAndDebug("Could not get states due to a JSON exception: ${jsonException.message}", jsonException)
            return emptyMap()
        }
        return result
    }

    /**
     * Opens an alerting record in ServiceNow.
     */
    internal suspend fun open(alertingRecord: ServiceNowAlertingRecord): Boolean {
        // A POST to the destination table's collection path creates a new record.
        val path = "api/now/table/${alertingRecord.destination.table}"
        val jsonString = alertingRecord.toOpenJson()
        val response = client.post<HttpStatement>(path, jsonString).execute()
        // Any status from 200 to 299 counts as opened. Client and server errors return false
        // rather than throwing.
        return response.status.value < 300
    }

    /**
     * The JSON comes from the factory that matches the record's runtime type. The when has no else
     * branch, so a record type with no matching branch does not compile.
     */
    private fun ServiceNowAlertingRecord.toOpenJson(): ObjectNode {
        return when (this) {
            is ServiceNowIncident -> ServiceNowIncidentFactory.toOpenJson(this, alertingConfig)
            is ServiceNowAlert -> ServiceNowAlertFactory.toOpenJson(this, alertingConfig)
            is ServiceNowEvent -> ServiceNowEventFactory.toOpenJson(this, alertingConfig)
        }
    }

    /**
     * Opens a closed alerting record in ServiceNow.
     */
    internal suspend fun reopen(alertingRecord: ServiceNowAlertingRecord): Boolean {
        // Incidents and alerts are PUT back onto their existing sys_id with isActive set to true,
        // while events take the open path and are POSTed as a new record.
        val reopenedState: ServiceNowAlertingRecord = when (alertingRecord) {
            is ServiceNowIncident -> {
                // The configured reopen label is looked up among the integer incident states. A
                // label that is unknown, or a states map holding strings, falls back to the
                // incident's default reopen state id.
                val stateId =
                    states[alertingConfig.serviceNowReopenState] as? Int ?: ServiceNowIncident.DEFAULT_REOPEN_STATE.id
                alertingRecord.copy(isActive = true, state = stateId)
            }
            is ServiceNowAlert -> alertingRecord.copy(
                isActive = true,
                state = alertingConfig.serviceNowReopenState
            ) // depending on configuration, state could be the id instead of the label.
            // Events are opened again instead of being reopened.
            is ServiceNowEvent -> return open(alertingRecord)
        }

        // The PUT targets the existing record by its systemId and sends the same JSON shape as an
        // open.
        val path = "api/now/table/${alertingRecord.destination.table}/${reopenedState.systemId}"
        val jsonString = reopenedState.toOpenJson()
        val response = client.put<HttpStatement>(path, jsonString).execute()
        return response.status.value < 300
    }

    /**
     * Updates an alerting record in ServiceNow.
     */
    internal suspend fun updateCi(alertingRecord: ServiceNowAlertingRecord): Boolean {
        // The record is overwritten in place at its sys_id with the update JSON. A status below
        // 300 counts as success.
        val path = "api/now/table/${alertingRecord.destination.table}/${alertingRecord.systemId}"
        val jsonString = alertingRecord.toUpdateJson()
        val response = client.put<HttpStatement>(path, jsonString).execute()
        return response.status.value < 300
    }

    private fun ServiceNowAlertingRecord.toUpdateJson(): ObjectNode {
        return when (this) {
            is ServiceNowIncident -> ServiceNowIncidentFactory.toUpdateJson(this, alertingConfig)
            is ServiceNowAlert -> ServiceNowAlertFactory.toUpdateJson(this, alertingConfig)
            is ServiceNowEvent -> ServiceNowEventFactory.toUpdateJson(this, alertingConfig)
        }
    }

    /**
     * Closes an alerting record in ServiceNow.
     */
    internal suspend fun close(alertingRecord: ServiceNowAlertingRecord): Boolean {
        // Incidents and alerts are marked inactive and given the configured close state, or the
        // type's default close state when the label is not found. Events keep isActive and instead
        // get a resolutionState.
        val closedState: ServiceNowAlertingRecord = when (alertingRecord) {
            is ServiceNowIncident -> {
                // For example, when states maps the configured close label to 7, the incident is
                // sent with state 7. When the label is missing, DEFAULT_CLOSE_STATE.id is sent.
                val stateId =
                    states[alertingConfig.serviceNowCloseState] as? Int ?: ServiceNowIncident.DEFAULT_CLOSE_STATE.id
                alertingRecord.copy(isActive = false, state = stateId)
            }
            is ServiceNowAlert -> alertingRecord.copy(
                isActive = false,
                state = states[alertingConfig.serviceNowCloseState] as? String
                    ?: ServiceNowAlert.DEFAULT_CLOSE_STATE.label
            )
            is ServiceNowEvent -> alertingRecord.copy(
                resolutionState = states[alertingConfig.serviceNowCloseState] as? String
                    ?: ServiceNowEvent.DEFAULT_CLOSE_STATE.label
            )
        }

        // The table comes from the incoming record and the sys_id from the closed copy, and the
        // body uses the close JSON of the record's type.
        val path = "api/now/table/${alertingRecord.destination.table}/${closedState.systemId}"
        val jsonString = closedState.toCloseJson()
        val response = client.put<HttpStatement>(path, jsonString).execute()
        return response.status.value < 300
    }

    private fun ServiceNowAlertingRecord.toCloseJson(): ObjectNode {
        return when (this) {
            is ServiceNowIncident -> ServiceNowIncidentFactory.toCloseJson(this, alertingConfig)
            is ServiceNowAlert -> ServiceNowAlertFactory.toCloseJson(this, alertingConfig)
            is ServiceNowEvent -> ServiceNowEventFactory.toCloseJson(this, alertingConfig)
        }
    }

    /**
     * Retrieves a user name from a given [jsonObject]. The [key] corresponds to either a direct key to the username
     * (which could be the case depending upon each servicenow server's configurations) or
     * corresponds to an object with a [display_value] being the user's name.
     */
    internal fun getUserName(jsonObject: JsonObject, key: String): String {
        // The lookup runs in three stages: first the reference's display_value, then the last
        // segment of its link, then the key read as a plain string. If all of them fail, the
        // result is an empty string.
        return try {
            val displayValue = jsonObject.dig(key, "display_value").asString()
            if (displayValue.isBlank()) {
                // A reference with a blank display_value and a link ending in
                // ".../sys_user/abc123" yields "abc123".
                jsonObject.dig(key, "link").asString().substringAfterLast("sys_user/")
            } else {
                displayValue
            }
        } catch (e: JsonException) {
            try {
                // This branch is reached when the key holds a plain string rather than an object,
                // as some server configurations return.
                jsonObject.dig(key).asString()
            } catch (e: JsonException) {
                logger.warn("Could not retrieve user name. Key '$key' was not found.")
                ""
            }
        }
    }

    /**
     * Determines the maximum size of a list of vROps ids to retrieve servicenow alerts given
     * the [client]'s [ServiceNowClient.urlCharCount] and the length of a vROps id plus
     * a separator.
     */
    private fun determineSnowAlertingChunkSize(): Int {
        // The space left for alert ids is 2047 minus the base URL length minus 320 reserved for
        // other query elements, divided by 62 per id. For example, a urlCharCount of 40 gives
        // (2047 - 360) / 62 = 27.
        val serviceNowBaseUrlCharCount = client.urlCharCount
        val expectedServiceNowElementsCharacterCount = 320
        val baseUrlCharCount = serviceNowBaseUrlCharCount + expectedServiceNowElementsCharacterCount

        val maximumUrlCharacterCount = 2047
        val possibleElementsCharacterCount = maximumUrlCharacterCount - baseUrlCharCount
        val expectedSingleElementCharacterCount = 62
        // Integer division rounds down, so a partly filled last slot is never used. The result
        // stays at least 1 only while urlCharCount is at most 1665, because chunked rejects sizes
        // below one.
        val expectedMaximumElementCount = possibleElementsCharacterCount / expectedSingleElementCharacterCount

        logger.debug("Determined chunk size is $expectedMaximumElementCount")
        return expectedMaximumElementCount
    }

    companion object {
        /**
         * Retrieve the column which should be used for querying servicenow given the type of server events to retrieve
         * from ServiceNow.
         */
        fun getTimeRangeColumn(
            destination: ServiceNowAlertingDestination,
            type: TimeRangeType
        ): String? {
            // The column for each destination and time range type is fixed in code. UPDATE always
            // maps to sys_updated_on, and CLOSE has a column only for incidents.
            return when (destination) {
                ServiceNowAlertingDestination.INCIDENT -> when (type) {
                    TimeRangeType.OPEN -> "opened_at"
                    TimeRangeType.UPDATE -> "sys_updated_on"
                    TimeRangeType.CLOSE -> "closed_at"
                }
                ServiceNowAlertingDestination.ALERT -> when (type) {
                    TimeRangeType.OPEN -> "initial_event_time"
                    TimeRangeType.UPDATE -> "sys_updated_on"
                    TimeRangeType.CLOSE -> null
                }
                ServiceNowAlertingDestination.EVENT -> when (type) {
                    TimeRangeType.OPEN -> "time_of_event"
                    TimeRangeType.UPDATE -> "sys_updated_on"
                    TimeRangeType.CLOSE -> null
                }
            }
        }

        /**
         * This companion object is shared by every client instance in the process, so each caller
         * id is resolved once. Later calls, including from other clients, reuse the stored value.
         */
        internal object CallerIdQueryValues {
            private val callerIdToCallerIdQueryValue = ConcurrentHashMap<String, String>()

            /**
             * When the lookup fails or finds no user, the raw caller id is stored instead and is
             * never looked up again. Concurrent first calls may each run the lookup, but the map
             * keeps a single value.
             */
            operator fun get(serviceNowClient: ServiceNowClient, logger: SimpleLogger, callerId: String) = callerIdToCallerIdQueryValue.getOrPut(callerId) {
                getUser(serviceNowClient, logger, callerId) ?: callerId
            }

            /**
             * The call blocks the current thread until the sys_user query returns. Any exception
             * during the request is logged and turned into null.
             */
            private fun getUser(serviceNowClient: ServiceNowClient, logger: SimpleLogger, name: String): String? {
                val result = runBlocking(CoroutineName("Retrieve ServiceNow User $name")) {
                    try {
                        serviceNowClient.getCIsForClass(
                            ServiceNowResourceType("sys_user"),
                            listOf(Query().add(HasValue("user_name", name)), ReturnedFields().add("sys_id"))
                        )
                    } catch (e: Exception) {
                        logger.warnAndDebug("Could not retrieve ServiceNow user $name: ${e.message}", e)
                        null
                    }
                }
                // Only the sys_id of the first matching user is taken. An empty result array, or
                // no reply at all, gives null.
                return result?.asDocumentRoot()?.dig("result")?.asJsonArray()
                    ?.firstOrNull()?.asJsonObject()
                    ?.dig("sys_id")?.asString()
            }
        }
    }
}
