/*
 * Wraps the Aria Operations suite API in a coroutine-based client that reads resources, alerts,
 * metadata and relationships, and creates, deletes or posts data for resources and groups. Every
 * request goes through the get, post and delete helpers, which pass the shared semaphore to
 * throttleCall and the retry count to callWithRetries, while TokenDelegate supplies a token it
 * refreshes when needed. Read methods wrap their work in handleExceptions, so failures surface as
 * VROpsClientException with a readable reason. Write methods use suppressExceptions and report
 * success as a Boolean or a nullable result. Paged endpoints fetch page 0, fetch the remaining
 * pages concurrently and merge them, and close releases the token before shutting the HTTP client.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.TimeRange
import com.garterel.domainsplice.helper.jsonArray
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.model.vrops.BulkRelationshipRequest
import com.garterel.domainsplice.model.vrops.IVROpsResource
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.domainsplice.model.vrops.VROpsGroup
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.garterel.domainsplice.model.vrops.VROpsIdentifier
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode
import com.vmware.vrops.logging.AdapterLoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpStatement
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.reflect.KProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import com.garterel.domainsplice.helper.DecodeException
import com.garterel.pendant.JsonException
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.ResponseException
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import java.net.ConnectException
import java.net.UnknownHostException

/**
 * One instance holds one HTTP client, one token and one semaphore for a single host, and every
 * call shares them. close must be the last call, because it releases the token and closes the
 * client.
 */
class VROpsClient(
    loggerFactory: AdapterLoggerFactory?,
    val hostname: String,
    username: String,
    password: String,
    sslMode: SSLMode = SSLMode.NO_VERIFY,
    connectionConfiguration: ConnectionConfiguration = ConnectionConfiguration(),
    proxyInfo: ProxyInfo = ProxyInfo(),
    port: Int = -1,
) : AutoCloseable {
    @JvmField
    val logger = loggerFactory.makeLogger(javaClass.name)
    /**
     * The same client is handed to TokenDelegate, so token requests and API calls share its SSL,
     * proxy and connection settings.
     */
    @JvmField
    val client = createClient(logger, sslMode, connectionConfiguration, proxyInfo)
    /**
     * Base URL for API paths and for the token endpoints; the scheme depends on sslMode and the
     * suffix on getPort(port).
     */
    @JvmField
    val url = getHttpProtocol(sslMode) + "://" + hostname + getPort(port)
    /**
     * Kept as its own field so close can call releaseToken on the same delegate that backs token.
     */
    private val tokenDelegate = TokenDelegate(logger, client, username, password, url)
    /**
     * Every read of token calls TokenDelegate.getValue, which blocks the current thread in
     * runBlocking while it checks validity and may request a new token.
     */
    val token by tokenDelegate
    /**
     * One semaphore, sized to maxConnections, is passed to throttleCall by every get, post and
     * delete, including the concurrent page fetches. It stays public, like logger and maxRetries,
     * because the public inline helpers read it.
     */
    @JvmField
    val throttler = Semaphore(connectionConfiguration.maxConnections)
    @JvmField
    val maxRetries = connectionConfiguration.maxRetries


    /**
     * Follows every page of the kind's resource list; the merged result holds "count" and the
     * combined "resourceList".
     */
    suspend fun getResources(
        type: VROpsResourceType,
        pageSize: Int = 1000
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations resources of type '$type'. " +
                "Check that the resource type is valid.", logger
    ) {
        getPagedJsonObject(
            path = "suite-api/api/adapterkinds/${type.adapterKind}/resourcekinds/${type.resourceKind}/resources",
            pagedArrayKey = "resourceList",
            pageSize = pageSize
        )
    }

    /**
     * Not paged: a single GET is made and its parsed body is returned as is.
     */
    suspend fun getResourcesByName(
        name: String,
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations resources with names '$name'.",
        logger
    ) {
        getJsonObject(path = "suite-api/api/resources?name=$name")
    }

    suspend fun getResource(
        resourceId:String
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations resource with id '$resourceId'.",
        logger
    ){
        // Fetches one resource by its id; the id is placed directly into the path.
        getJsonObject(path = "suite-api/api/resources/$resourceId")
    }

    suspend fun getAdapterKinds(): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations adapterkinds",
        logger
    ){
        // Returns the adapter kinds from one unpaged GET.
        getJsonObject(path = "suite-api/api/adapterkinds")
    }

    suspend fun getChildrenByParentName(
        name: String,
        pageSize: Int = 1000
    ): ObjectNode = handleExceptions(
        "Unable to retrieve children of resource(s) named '$name'.",
        logger
    ) {
        // %5E and %24 are the URL-encoded ^ and $, which anchor the regex so that only whole-name
        // matches are returned, with their children included. Because the path already contains
        // '?', addPaging appends its parameters with '&'.
        getPagedJsonObject(
            path = "suite-api/api/resources/?regex=%5E$name%24&includeRelated=CHILD",
            pagedArrayKey = "resourceList",
            pageSize = pageSize
        )
    }

    suspend fun getChildrenByParentName(
        name: String,
        type: VROpsResourceType,
        pageSize: Int = 1000
    ): ObjectNode = handleExceptions(
        "Unable to retrieve children of resource(s) named '$name'.",
        logger
    ) {
        // Same anchored name match as the overload above, narrowed to one adapter kind and
        // resource kind.
        getPagedJsonObject(
            path = "suite-api/api/resources/?adapterKind=${type.adapterKind}&resourceKind=${type.resourceKind}" +
                    "&regex=%5E$name%24&includeRelated=CHILD",
            pagedArrayKey = "resourceList",
            pageSize = pageSize
        )
    }

    suspend fun getAdapterInstance(
        adapterId: String
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations adapter instance with id '$adapterId'.",
        logger
    ) {
        // Returns one adapter instance from a single unpaged GET.
        getJsonObject(
            path = "suite-api/api/adapters/$adapterId"
        )
    }

    suspend fun getResourceStatMetadata(
        type: VROpsResourceType
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations metric metadata for '$type'. Check that the resource type is valid in the configuration file.",
        logger
    ) {
        // statOnly=false is sent so the returned keys are not limited to stats only.
        getJsonObject(
            path = "suite-api/api/adapterkinds/${type.adapterKind}/resourcekinds/${type.resourceKind}/statkeys?statOnly=false",
        )
    }

    /**
     * The error text calls resources.first() when it is built, before any request, so an empty
     * list throws NoSuchElementException instead of a VROpsClientException.
     */
    suspend fun getPropertiesForResources(
        resources: List<VROpsResource>, properties: Collection<String>
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations properties for resources " +
                "with type '${resources.first().type}': ${resources.joinToString(", ") { "${it.name}(${it.uuid})" }}. " +
                "Check that the resources exist.",
        logger,
    ) {
        // One POST asks for the latest values of all requested property keys across all given
        // resource ids.
        postJsonObject(
            path = "suite-api/api/resources/properties/latest/query",
            jsonBody = jsonObject(
                "resourceIds" to resources.map { it.uuid },
                "propertyKeys" to properties
            )
        )
    }

    /**
     * Like getPropertiesForResources, this needs a non-empty list, because first() runs while the
     * error message is built.
     */
    suspend fun getMetricsForResources(
        resources: List<VROpsResource>,
        metrics: List<String>
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations metrics for resource with type '${resources.first().type}': " +
                "${resources.joinToString(", ") { "${it.name}(${it.uuid})" }}. Check that the resource exists.",
        logger
    ) {
        // maxSamples 1 with currentOnly false asks for the single most recent sample of each stat
        // key for each resource id.
        postJsonObject(
            path = "suite-api/api/resources/stats/latest/query",
            jsonBody = jsonObject(
                "resourceId" to resources.map { it.uuid },
                "statKey" to metrics,
                "currentOnly" to false,
                "maxSamples" to 1
            )
        )
    }

    suspend fun getResourceIdentifierMetadata(
        type: VROpsResourceType
    ): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations metadata for '$type'. Check that the resource type is valid in the configuration file.",
        logger,
    ) {
        // Returns the resource kind description, which holds its identifier metadata.
        getJsonObject(
            path = "suite-api/api/adapterkinds/${type.adapterKind}/resourcekinds/${type.resourceKind}"
        )
    }

    suspend fun getGroups() = handleExceptions(
        "Unable to retrieve Aria Operations Groups.",
        logger
    ) {
        // Not paged: the groups come back from one GET.
        getJsonObject("suite-api/api/resources/groups")
    }

    suspend fun getGroupTypes() = handleExceptions(
        "Unable to retrieve Aria Operations Groups Types.",
        logger
    ) {
        // Uses the internal API path, which is also used by createGroupType and deleteGroupType.
        getJsonObject("suite-api/internal/resources/grouptype")
    }

    /**
     * -----------------------------------------------------------------------------------------------------
     * --Alerts--
     * -----------------------------------------------------------------------------------------------------
     */
    suspend fun getAlertById(uuid: UUID): ObjectNode = handleExceptions(
        "Unable to retrieve Aria Operations Alert with ID $uuid.", logger
    ) {
        // Fetches one alert by its UUID.
        getJsonObject("suite-api/api/alerts/$uuid")
    }

    suspend fun getAlertsByStartTime(startTimeRange: TimeRange, pageSize: Int = 1000) =
        handleExceptions("Unable to retrieve Aria Operations Alerts.", logger) {
            // activeOnly false includes cancelled alerts as well as active ones. The same body is
            // posted for every page; only the page query parameters change.
            postPagedJsonObject(
                path = "suite-api/api/alerts/query",
                jsonBody = jsonObject(
                    "activeOnly" to false,
                    "startTimeRange" to jsonObject(
                        "startTime" to startTimeRange.startTime.toEpochMilli(),
                        "endTime" to startTimeRange.endTime.toEpochMilli()
                    )
                ),
                pagedArrayKey = "alerts",
                pageSize = pageSize
            )
        }

    suspend fun getAlertsByCancelTime(cancelTimeRange: TimeRange, pageSize: Int = 1000) =
        handleExceptions("Unable to retrieve Aria Operations Alerts.", logger) {
            // Same query as getAlertsByStartTime, but it filters on when alerts were cancelled
            // instead of when they started.
            postPagedJsonObject(
                path = "suite-api/api/alerts/query",
                jsonBody = jsonObject(
                    "activeOnly" to false,
                    "cancelTimeRange" to jsonObject(
                        "startTime" to cancelTimeRange.startTime.toEpochMilli(),
                        "endTime" to cancelTimeRange.endTime.toEpochMilli()
                    )
                ),
                pagedArrayKey = "alerts",
                pageSize = pageSize
            )
        }

    suspend fun getAlertNotes(alert: VROpsAlert, pageSize: Int = 1000) = handleExceptions(
        "Unable to retrieve Aria Operations Alert Notes for Alert '${alert.id}'.", logger
    ) {
        // Collects every page of notes for the alert into one "alertNotes" array.
        getPagedJsonObject(
            path = "suite-api/api/alerts/${alert.id}/notes",
            pagedArrayKey = "alertNotes",
            pageSize = pageSize
        )
    }

    suspend fun getAlertDefinitions(pageSize: Int = 1000) = handleExceptions(
        "Unable to retrieve Aria Operations Alert Definitions'.", logger
    ) {
        // Positional call to getPagedJsonObject: path, array key, then page size.
        getPagedJsonObject("suite-api/api/alertdefinitions", "alertDefinitions", pageSize)
    }

    /**
     * -----------------------------------------------------------------------------------------------------
     * --Relationships--
     * -----------------------------------------------------------------------------------------------------
     */
    suspend fun getBulkRelationships(relationshipRequest: BulkRelationshipRequest, pageSize: Int = 1000) =
        handleExceptions(
            "Unable to retrieve relationships for resources with IDs ${relationshipRequest.resourceIds}.",
            logger
        ) {
            // The body comes from VROpsBodyBuilder and is reposted unchanged for each page, and
            // the pages' "resourcesRelations" arrays are merged.
            postPagedJsonObject(
                path = "suite-api/api/resources/bulk/relationships",
                jsonBody = VROpsBodyBuilder.buildRelationshipRequestBody(relationshipRequest),
                pagedArrayKey = "resourcesRelations",
                pageSize = pageSize
            )
        }

    /**
     * -----------------------------------------------------------------------------------------------------
     * --Create Structure--
     * -----------------------------------------------------------------------------------------------------
     */

    suspend fun createGroupType(groupType: VROpsGroupType): Boolean {
        // The body is built outside suppressExceptions, so any failure while building it
        // propagates to the caller.
        val body = VROpsBodyBuilder.buildGroupTypeBody(groupType)
        // suppressExceptions returns null when it absorbs a VROpsClientException, and the != null
        // check turns that into false.
        return suppressExceptions("Could not create group type $groupType", logger) {
            post<HttpStatement>("suite-api/internal/resources/grouptype", body).execute()
        } != null
    }

    suspend fun createGroup(group: VROpsGroup): Boolean {
        val body = VROpsBodyBuilder.buildGroupBody(group)
        return suppressExceptions("Could not create group ${group.type}::${group.name}", logger) {
            // applyGroupUuid gets the response inside execute, while the response is still open;
            // the group's uuid is set from it there.
            post<HttpStatement>("suite-api/api/resources/groups", body)
                .execute { response -> applyGroupUuid(group, response) }
        } != null
    }

    suspend fun createResource(
        adapterInstanceUuid: String, resourceType: VROpsResourceType,
        resourceName: String, identifiers: Collection<VROpsIdentifier>,
    ): VROpsResource? {
        val body = VROpsBodyBuilder.buildResourceBody(resourceType, resourceName, identifiers)
        return suppressExceptions(
            "Could not create resource of kind ${resourceType.resourceKind} on adapter $adapterInstanceUuid",
            logger
        ) {
            // The result of createResourceResponseHandler is returned directly, so null means
            // either an absorbed VROpsClientException or a null result from the handler.
            post<HttpStatement>("suite-api/api/resources/adapters/$adapterInstanceUuid", body)
                .execute { response ->
                    createResourceResponseHandler(response)
                }
        }
    }

    /**
     * -----------------------------------------------------------------------------------------------------
     * --Delete Structure--
     * -----------------------------------------------------------------------------------------------------
     */
    suspend fun deleteResource(resource: IVROpsResource) =
        suppressExceptions(
            "Could not delete resource with uuid ${resource.uuid}",
            logger
        ) {
            // Returns true when the DELETE completes without a VROpsClientException.
            delete<HttpStatement>("suite-api/api/resources/${resource.uuid}").execute()
        } != null


    suspend fun deleteGroup(group: VROpsGroup) =
        suppressExceptions(
            "Could not delete group with uuid ${group.uuid}",
            logger
        ) {
            // Groups are deleted through the groups path with the group's uuid, not through the
            // plain resources path.
            delete<HttpStatement>("suite-api/api/resources/groups/${group.uuid}").execute()
        } != null

    suspend fun deleteGroupType(groupType: VROpsGroupType) =
        suppressExceptions(
            "Could not delete group type $groupType",
            logger
        ) {
            // Group types are addressed by resourceKind, because they have no uuid.
            delete<HttpStatement>("suite-api/internal/resources/grouptype/${groupType.resourceKind}").execute()
        } != null

    /**
     * ----------------------------------------------------------------------------------------------------
     * Post Structure
     * ----------------------------------------------------------------------------------------------------
     */
    suspend fun postResourceProperties(vROpsResource: IVROpsResource): Boolean {
        // The properties body is built inside the suppressed block, so a failure while building it
        // is handled like a request failure.
        val uuid = vROpsResource.uuid
        return suppressExceptions(
            "Could not post properties to resource ${vROpsResource.uuid}",
            logger
        ) {
            post<HttpStatement>(
                "suite-api/api/resources/$uuid/properties",
                VROpsBodyBuilder.buildResourcePropertyBody(vROpsResource)
            ).execute()
        } != null
    }

    suspend fun postResourceMetrics(vROpsResource: IVROpsResource): Boolean =
        suppressExceptions(
            "Could not post metrics to resource ${vROpsResource.uuid}",
            logger
        ) {
            // Posts the resource's stats body to its stats endpoint; the result is true unless a
            // VROpsClientException was absorbed.
            post<HttpStatement>(
                "suite-api/api/resources/${vROpsResource.uuid}/stats",
                VROpsBodyBuilder.buildResourceStatsBody(vROpsResource)
            ).execute()
        } != null

    /**
     * -----------------------------------------------------------------------------------------------------
     * --Http Helper Structure--
     * -----------------------------------------------------------------------------------------------------
     */

    /**
     * Collects all entries of a paged suite-api endpoint. The first page is requested to learn the total
     * count; the remaining pages are requested in parallel and the `pagedArrayKey` arrays of all pages
     * are merged into one result.
     */
    private suspend fun getPagedJsonObject(
        path: String,
        pagedArrayKey: String,
        pageSize: Int = 1000
    ): ObjectNode {
        // Page 0 is fetched alone first, because its pageInfo.totalCount decides how many more
        // pages to request.
        val page0 = getJsonObject(path.addPaging(0, pageSize))

        // totalCount is the number of entries across all pages, not the number of pages.
        val pageCount =
            page0.asDocumentRoot().dig("pageInfo", "totalCount").asInteger().toInt()
        // Entries left after page 0, divided by the page size and rounded up. With totalCount 2500
        // and pageSize 1000: 2500 - 1000 = 1500, 1500 / 1000 = 1.5, rounded up to 2, so pages 1
        // and 2 are fetched. A total of 0 or 1000 gives 0, and the range 1..0 is empty.
        val remainingPages = ceil((pageCount - pageSize.coerceAtMost(pageCount)).toDouble() / pageSize)
            .roundToInt()

        // Each page runs in its own async child of the caller's coroutine context; awaitAll
        // returns the results in page order and rethrows the first failure.
        val pages = (1..remainingPages).map { page ->
            CoroutineScope(coroutineContext).async(CoroutineName("Get Paged $path")) {
                getJsonObject(path.addPaging(page, pageSize))
            }
        }.awaitAll()

        // Page 0 comes first, then pages 1..n, and each page's array is flattened into one list in
        // server order.
        return (listOf(page0) + pages).flatMap { it[pagedArrayKey] }
            .let {
                // count is the size of the merged list, not the server's totalCount.
                jsonObject(mapOf("count" to it.size, pagedArrayKey to jsonArray(it)))
            }
    }

    private suspend fun postPagedJsonObject(
        path: String,
        jsonBody: ObjectNode,
        pagedArrayKey: String,
        pageSize: Int = 1000
    ): ObjectNode {
        // Same page 0 step as getPagedJsonObject, but as a POST carrying jsonBody.
        val page0 = postJsonObject(path.addPaging(0, pageSize), jsonBody)

        val pageCount =
            page0.asDocumentRoot().dig("pageInfo", "totalCount").asInteger().toInt()
        // Same arithmetic as in getPagedJsonObject: with totalCount 1001 and pageSize 1000, one
        // more page is fetched.
        val remainingPages = ceil((pageCount - pageSize.coerceAtMost(pageCount)).toDouble() / pageSize)
            .roundToInt()
        val pages = (1..remainingPages).map { page ->
            CoroutineScope(coroutineContext).async(CoroutineName("Post Paged $path")) {
                postJsonObject(path.addPaging(page, pageSize), jsonBody)
            }
        }.awaitAll()
        return (listOf(page0) + pages).flatMap { it[pagedArrayKey] }
            .let {
                // Unlike getPagedJsonObject, the result holds only the merged array, with no count
                // field.
                jsonObject(mapOf(pagedArrayKey to jsonArray(it)))
            }
    }

    /**
     * Adds the paging parameters with '?' or '&', depending on whether a query string already
     * exists. For example, "x?name=a" becomes "x?name=a&page=0&pageSize=1000", and "x" becomes
     * "x?page=0&pageSize=1000".
     */
    fun String.addPaging(
        page: Int = 0,
        pageSize: Int = 1000
    ): String = if (this.contains("?")) {
        this + "&page=$page&pageSize=$pageSize"
    } else {
        this + "?page=$page&pageSize=$pageSize"
    }

    /**
     * The body is read as a String and then parsed with jsonObject.
     */
    suspend fun getJsonObject(path: String): ObjectNode =
        jsonObject(get<String>(path))

    /**
     * Inline and reified so the response type T can be passed through to VROpsGetCall.invoke.
     * Retries run inside throttleCall, so all attempts happen within one throttled call.
     */
    suspend inline fun <reified T> get(path: String) =
        throttleCall(throttler) {
            callWithRetries(maxRetries, logger) { VROpsGetCall(this, path).invoke<T>() }
        }

    /**
     * Posts jsonBody and parses the text response into an ObjectNode.
     */
    suspend fun postJsonObject(
        path: String,
        jsonBody: ObjectNode
    ): ObjectNode =
        jsonObject(post<String>(path, jsonBody))

    suspend inline fun <reified T> post(
        path: String,
        jsonBody: ObjectNode
    ) =
        throttleCall(throttler) {
            // The write methods call this with HttpStatement, so they can execute the request
            // themselves and read the response.
            callWithRetries(maxRetries, logger) { executePost<T>(path, jsonBody) }
        }


    suspend inline fun <reified T> delete(path: String): T =
        throttleCall(throttler) {
            // Same throttle-then-retry order as get and post, using VROpsClientDeleteRequest.
            callWithRetries(maxRetries, logger) { VROpsClientDeleteRequest(this, path).invoke<T>() }
        }


    /**
     * ----------------------------------------------------------------------------------------------------
     * --Authentication Structure--
     * ----------------------------------------------------------------------------------------------------
     */

    enum class AuthenticationSource {
        /**
         * Its name is sent as authSource in the token request body.
         */
        LOCAL,
    }

    /**
     * Property delegate behind VROpsClient.token: it caches the parsed token response and requests
     * a new one when the cached token expires within 10 seconds.
     */
    class TokenDelegate(
        @JvmField val logger: SimpleLogger,
        @JvmField val client: HttpClient,
        username: String,
        password: String,
        @JvmField val url: String,
        authenticationSource: AuthenticationSource = AuthenticationSource.LOCAL,
    ) {
        /**
         * Starts empty, with no "validity" field, so the first read of token always requests one.
         */
        @JvmField
        var tokenObject = jsonObject()
        /**
         * Built once and serialized by requestToken on every token request.
         */
        val requestBody = RequestBody(username, authenticationSource.name, password)
        /**
         * Lets only one caller check and refresh the token at a time, so concurrent reads of an
         * expired token lead to a single token request.
         */
        val mutex = Mutex()

        data class RequestBody(val username:String,val authSource: String,val password: String)

        /**
         * The token counts as valid only if it expires more than 10 seconds from now. Validity at
         * now + 5000 ms is treated as expired and refreshed; a missing "validity" field gives
         * false.
         */
        private fun isValid() = tokenObject.get("validity")?.asLong()
            ?.let { it > System.currentTimeMillis() + 10_000 } ?: false

        operator fun getValue(thisRef: Any?, property: KProperty<*>) =
            runBlocking {
                mutex.withLock {
                    if (!isValid()) {
                        logger.debug("Requesting New Token")
                        // Failures are mapped by handleExceptions, so a 401 surfaces as the
                        // "unauthorized" VROpsClientException and tokenObject keeps its previous
                        // value.
                        tokenObject = jsonObject(handleExceptions("Requesting Token", logger) {
                            requestToken(this@TokenDelegate)
                        })
                    }

                    // Read while still holding the lock, so the returned text matches the
                    // tokenObject just checked or refreshed.
                    tokenObject.get("token").asText()
                }
            }

        /**
         * Blocks the calling thread while releasing; the release request is sent only when the
         * cached token has not yet expired.
         */
        fun releaseToken() {
            runBlocking {
                logger.debug("Releasing Token")
                if (isValid()) {
                    handleExceptions("Releasing Token", logger) {
                        releaseTokenRequest(this@TokenDelegate)
                    }
                }

                // Cleared even when no release request was sent, so any later read of token
                // requests a new one. This line is not reached when the release request throws.
                tokenObject = jsonObject()
            }
        }
    }

    /**
     * Only VROpsClientException from the release is caught and logged, so the HTTP client is still
     * closed in that case; any other exception skips client.close.
     */
    override fun close() {
        try {
            tokenDelegate.releaseToken()
        } catch (e: VROpsClientException) {
            logger.warnAndDebug(
                "Could not release token. This is likely because the token has already been invalidated. ${e.message}",
                e
            )
        }

        client.close()
    }
}

/**
 * Acquires an auth token from the vROps suite API; failures are traced and rethrown.
 */
suspend fun requestToken(delegate: VROpsClient.TokenDelegate): String =
    try {
        // joinPathToBaseUrl combines the client's base URL with the token acquire path.
        val urlString=joinPathToBaseUrl(delegate.url,"suite-api/api/auth/token/acquire")
        delegate.client
                .post<String>(urlString, {
                    accept(ContentType.Application.Json)
                    // requestBody is serialized to JSON on each call, and the raw response text
                    // (token and validity) is returned for the caller to parse.
                    body = TextContent(jacksonObjectMapper().writeValueAsString(delegate.requestBody),
                            ContentType.Application.Json)
                })
    }catch (t:Throwable){
        // Logs at trace level and rethrows the same Throwable, so getValue's handleExceptions
        // still maps it.
        delegate.logger.trace(t.localizedMessage, t)
        throw t
    }

private const val TIMEOUT_MSG = "A timeout occurred in the Aria Operations client."

/**
 * Attempts to execute the given [body], catching any [VROpsClientException] exceptions and absorbing them by warning
 * them, instead of throwing them.
 *
 * @param context A contextual message to include when debugging.
 * @param logger The logger to use for printing caught issues.
 * @param body The body of the routine to execute.
 */
suspend fun <T> suppressExceptions(context: String, logger: SimpleLogger, body: suspend () -> T): T? {
    // Only VROpsClientException is absorbed into null. Other exceptions that handleExceptions
    // rethrows still reach the caller.
    return try {
        handleExceptions(context, logger, body)
    } catch (e: VROpsClientException) {
        logger.warnAndDebug(e.localizedMessage, e)
        null
    }
}

/**
 * Executes the given [body], converting thrown exceptions into [VROpsClientException]s that give clearer reasons as
 * to what could have gone wrong with the Aria Operations server.
 *
 * Response decoding failures are converted to [ServiceNowClientException]; unrecognised exceptions are rethrown as is.
 *
 * @param context A contextual message that is always logged as a warning when an exception occurs.
 * @param logger The logger to use for the warning.
 * @param body The body of the routine to execute.
 */
@Suppress("SHADOW_RECEIVER")
suspend fun <T> handleExceptions(context: String, logger: SimpleLogger,
                                 body: suspend () -> T): T {
    // Only Exception subclasses are caught, so Errors pass through without the warning. The
    // context is logged before any mapping, so every caught exception produces one warning.
    return try {
        body()
    } catch (e: Exception) {
        // Always warn
        logger.warn(context)

        // Catch the remaining exceptions and handle them
        when (e) {
            is ResponseException -> {
                // Maps well-known HTTP status codes to specific messages, and each thrown
                // VROpsClientException carries the status code.
                when (e.response.status.value) {
                    NonRecoverableResponseCode.STATUS_UNAUTHORIZED.code -> {
                        throw VROpsClientException("Aria Operations client unauthorized. Check the supplied username and password.",
                                e, e.response.status.value)
                    }
                    NonRecoverableResponseCode.STATUS_FORBIDDEN.code -> {
                        throw VROpsClientException("Aria Operations client is forbidden access to the given call.",
                                e, e.response.status.value)
                    }
                    NonRecoverableResponseCode.STATUS_BAD_REQUEST.code -> {
                        // Joins each failureMessage under validationFailures with ", ". If the
                        // error body is not the expected JSON, a generic text is used.
                        val message = try {
                            val json = e.response.asJson().asDocumentRoot()
                            json["validationFailures"].asJsonArray().joinToString(", ") {
                                it.asJsonObject()["failureMessage"].asString()
                            }
                        } catch (e: JsonException) {
                            "The request was invalid."
                        }

                        throw VROpsClientException("Aria Operations client failed with status " +
                                "${e.response.status.value} for the following reasons: ${message}",
                                e, e.response.status.value)
                    }
                    NonRecoverableResponseCode.STATUS_INTERNAL_SERVER_ERROR.code -> {
                        // Looks for the moreInformation entry named "errorMessage" and uses its
                        // value. If that entry is missing or the body is unreadable, "Undefined
                        // Server Error" is used.
                        val message = try {
                            val json = e.response.asJson().asDocumentRoot()
                            json["moreInformation"].asJsonArray().find {
                                it.asJsonObject()["name"].asString() == "errorMessage"
                            }?.asJsonObject()?.get("value")?.asString() ?: "Undefined Server Error"
                        } catch (e: JsonException) {
                            "Undefined Server Error"
                        }
                        throw VROpsClientException("Aria Operations client failed with status ${e.response.status.value}: $message",
                                e, e.response.status.value)
                    }
                    else -> {
                        // Any other status keeps the caller's context text in the message and adds
                        // the status received.
                        throw VROpsClientException("$context (Got response status ${e.response.status.value} from server.)",
                                e, e.response.status.value)
                    }
                }
            }
            is ConnectTimeoutException -> {
                // Connect, socket and request timeouts all map to the same timeout message.
                throw VROpsClientException(TIMEOUT_MSG, e)
            }
            is SocketTimeoutException -> {
                throw VROpsClientException(TIMEOUT_MSG, e)
            }
            is HttpRequestTimeoutException -> {
                throw VROpsClientException(TIMEOUT_MSG, e)
            }
            is ConnectException -> {
                // ConnectException and UnknownHostException get different hints: host and port for
                // the first, host only for the second.
                throw VROpsClientException("Unable to connect to Aria Operations. Check hostname and port.", e)
            }
            is UnknownHostException -> {
                throw VROpsClientException("Unable to connect to Aria Operations. Check hostname.", e)
            }
            is DecodeException -> {
                // The context is added at the front of the message, with no space between it and
                // the added sentence.
                throw ServiceNowClientException("$context The Aria Operations response could not be parsed to JSON." +
                        " This is likely an intermittent error.", e)
            }
            else -> {
                // Rethrown unchanged, so these exceptions keep their original type after the
                // warning above.
                throw e
            }
        }
    }
}
