package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.collection.cmdbSync.ire.IREPayload
import com.garterel.domainsplice.helper.DecodeException
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.model.servicenow.ElementMetadata
import com.garterel.domainsplice.model.servicenow.ServiceNowOutboundRelation
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.TableMetadata
import com.garterel.domainsplice.model.servicenow.toElementType
import com.garterel.pendant.JsonException
import com.garterel.pendant.MissingKeyException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.core.io.JsonEOFException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.vmware.vrops.logging.AdapterLoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.network.sockets.ConnectTimeoutException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Base64
import kotlinx.coroutines.sync.Semaphore

/**
 * Helper class that contains configuration and methods for interacting with the ServiceNow REST API.
 */
class ServiceNowClient(
    loggerFactory: AdapterLoggerFactory?, hostname: String, val username: String,
    password: String, sslMode: SSLMode = SSLMode.VERIFY,
    connectionConfiguration: ConnectionConfiguration,
    proxyInfo: ProxyInfo = noProxy,
    port: Int = -1
) : AutoCloseable {
    @JvmField @PublishedApi internal val logger: SimpleLogger = loggerFactory.makeLogger(this.javaClass.name)
    /**
     * The Basic credential is built once from "username:password" as UTF-8 bytes and sent on every
     * request. For example, "a:b" encodes to "YTpi".
     */
    @JvmField @PublishedApi internal val token: String = "Basic ${Base64.getEncoder().encodeToString("$username:$password".toByteArray())}"
    @JvmField @PublishedApi internal val client: HttpClient = createClient(logger, sslMode, connectionConfiguration, proxyInfo)
    /**
     * Paths are joined to this as "$url/$path", so the paths passed in here start without a
     * leading slash.
     */
    @JvmField @PublishedApi internal val url: String = getHttpProtocol(sslMode) + "://" + hostname + getPort(port)
    @JvmField @PublishedApi internal val throttler: Semaphore = Semaphore(connectionConfiguration.maxConnections)
    val urlCharCount = url.length
    @JvmField @PublishedApi internal val maxRetries: Int = connectionConfiguration.maxRetries
    
    /**
     * Get the cis for a certain class type.
     *
     * @param ciClass The specific cmdb class type to search for cis.
     * @param requestParameters An array of request parameters.
     * @param pageSize The number of CIs to request per page.
     *
     * @return ObjectNode holding the requested ci records
     */
    suspend fun getCIsForClass(ciClass: ServiceNowResourceType, requestParameters: Collection<RequestParameter> = emptyList(), pageSize: Int = 1000): ObjectNode {
        return getTable(ciClass.cmdbCiClass, requestParameters, pageSize)
    }
    
    suspend fun deleteCiColumn(sysId: String, table: String): Boolean {
        return try {
            val path = "api/now/table/$table/$sysId"
            val response = delete<HttpResponse>(path)
            // Any status below 300 counts as success. A ResponseException gives false, but other
            // failures, such as connection errors, still propagate to the caller.
            response.status.value < 300
        } catch (e: ResponseException) {
            logger.warnAndDebug("Could not delete ci column $sysId from cmdb table $table: ${e.message}", e)
            false
        }
    }
    
    /**
     * POSTs to the Identify Reconcile Engine (IRE).
     * @param payload an IREPayload corresponding to a ServiceNow Payload
     * @return an ObjectNode which represents the response from the POST.
     */
    suspend fun postIdentifyReconcile(payload: IREPayload): ObjectNode {
        val body = ServiceNowBodyBuilder.buildPayloadBody(payload)
    
        val path = "api/now/identifyreconcile?sysparm_data_source=VMwareTVS"
        val itemCount = payload.items.size
        logger.info("Sending payload with $itemCount items")
        
        
        // Only the POST is wrapped here. JSON problems in the response below are handled by the
        // local catches and not by handleExceptions.
        val result = handleExceptions("Posting payload to IRE") { postAndReturnJsonObject(path, body) }
    
        //parse response for errors.
        //add all items and all errors
        //flatten errors,
        //reference the payload to which item has an error to put into proper message.
        val itemsResultArray = try {
            // A missing or non-array "items" is logged and treated as empty, so errors under
            // "relations" are still checked.
            result.asDocumentRoot().dig("result", "items").asJsonArray()
        } catch (e: JsonException) {
            logger.warnAndDebug("Could not parse items from POST IRE result: ${e.message}", e)
            null
        }
    
        val relationsResultArray = try {
            result.asDocumentRoot().dig("result", "relations").asJsonArray()
        } catch (e: JsonException) {
            logger.warnAndDebug("Could not parse relations from POST IRE result: ${e.message}", e)
            null
        }
    
        val errorGroup: List<PayloadError> = ((itemsResultArray.orEmpty() + relationsResultArray.orEmpty()).mapNotNull {
            try {
                // An entry with no "errors" key succeeded and is skipped without logging. Other
                // JSON problems are logged and that entry is skipped, so parsing one bad entry
                // never stops the others from being checked.
                it.asJsonObject().dig("errors").asJsonArray().mapNotNull { error ->
                    PayloadError.createPayloadError(error.asJsonObject())
                }
            } catch (e: MissingKeyException) {
                null
            } catch (e: JsonException) {
                logger.warnAndDebug(
                    "Unexpected error occurred when attempting to parse error JSON: ${e.message}",
                    e
                )
                null
            }
        }).flatten()

        // One error on any item or relation fails the whole call, even if other items were
        // reconciled. The combined message refers back to payload.items, and the parsed result is
        // not returned.
        if (errorGroup.isNotEmpty()) {
            val combinedMessage = PayloadError.getCombinedErrorMessage(errorGroup, payload.items, this.logger)
            throw ServiceNowClientException(combinedMessage, null)
        }
    
        return result
    }
    
    /**
     * Deletes a relationship using the cmdb api.
     * @param ciClass class for the ci to delete relationship from
     * @param relation a ServiceNowOutboundRelation representing the relationship to delete
     * @return true if delete succeeded, false otherwise
     */
    suspend fun deleteRelationship(ciClass: ServiceNowResourceType, relation: ServiceNowOutboundRelation): Boolean {
        return try {
            val path = "api/now/cmdb/instance/$ciClass/${relation.resourceSysId}/relation/${relation.relationSysId}"
            val response = delete<HttpResponse>(path)
            response.status.value < 300
        } catch (e: ResponseException) {
            logger.warnAndDebug("Could not delete relationship ${relation.relationSysId} in cmdb: ${e.message}", e)
            false
        }
    }
    
    /**
     * Adds relationships using the cmdb api.
     * @param ci the ci you are adding relations from
     * @param relations list of new relations to the ci
     * @return true if add succeeded, false otherwise
     */
    suspend fun addRelationships(ci: ServiceNowResource, relations: List<ServiceNowOutboundRelation>): Boolean {
        return try {
            val path = "api/now/cmdb/instance/${ci.ciType.cmdbCiClass}/${ci.sysId}/relation"
            val content = ServiceNowBodyBuilder.buildRelationBody(relations)
            val response = post<HttpResponse>(path, content)
            response.status.value < 300
        } catch (e: ResponseException) {
            logger.warnAndDebug(
                "Could not add relationships to ${ci.ciType.cmdbCiClass} ${ci.sysId} in cmdb: ${e.message}",
                e
            )
            false
        }
    }
    
    /**
     * get the records of a specified table.
     * @param table the name of the table being retrieved.
     * @param requestParameters an array of request parameters
     * @param pageSize an integer to define the pagination size
     * @param exceptionContext message used when the request fails, instead of the default one
     */
    suspend fun getTable(
        table: String,
        requestParameters: Collection<RequestParameter> = emptyList(),
        pageSize: Int = 1000,
        exceptionContext: String? = null
    ): ObjectNode =
        handleExceptions(
            exceptionContext ?: "Unable to retrieve ServiceNow table for type '$table'. Check that the table is valid.") {
                val parameters = parseParams(requestParameters)
                getPagedJsonObject("api/now/table/$table$parameters", "result", pageSize)
        }
    
    /**
     * Get metadata about a cmdb class.
     */
    suspend fun getMetadataForClass(ciClass: ServiceNowResourceType): ObjectNode =
        handleExceptions("Unable to retrieve metadata for ServiceNow class '${ciClass.cmdbCiClass}'. Check that the class is valid.") {
            getJsonObject("api/now/cmdb/meta/${ciClass.cmdbCiClass}")
        }

    /**
     * Gets the [path] part (a JSON pointer, e.g. "/identification_rules") of the cmdb meta of [sysId], as {"result": part}.
     */
    suspend fun getEndpointForSysId(endpoint: String, sysId: String, path: String): ObjectNode =
        handleExceptions("Unable to retrieve $endpoint for ServiceNow class '$sysId'.") {
            jsonObject("result" to getJsonObject("api/now/cmdb/meta/$sysId").at("/result$path"))
        }
    
    /**
     * Returns a cmdb object given its class type and sys id.
     *
     * @param serviceNowResource resource representing a cmdb object
     * @param requestParameters request parameters
     */
    suspend fun getCmdbObject(
        serviceNowResource: ServiceNowResource,
        requestParameters: Collection<RequestParameter> = emptyList()
    ): ObjectNode =
        handleExceptions("Unable to retrieve CMDB Object for '${serviceNowResource.ciType}' '${serviceNowResource.sysId}'.") {
            val parameters = parseParams(requestParameters)
            getJsonObject(
                "api/now/cmdb/instance/${serviceNowResource.ciType}/${serviceNowResource.sysId}$parameters"
            )
        }
    
    /**
     * Get metadata about a ServiceNow table.
     *
     * @param table the name of the ServiceNow table
     */
    suspend fun getTableMetadata(table: String): TableMetadata =
        handleExceptions("Unable to retrieve metadata for ServiceNow table '$table'. Check that the table is valid.") {
            val query = Query().apply {
                add(HasValue("name", table))
            }
            val fields = ReturnedFields().apply {
                add("internal_type.name")
                add("reference.name")
                add("element")
            }
            
            // The inner getTable reports its own failures with the exceptionContext given here.
            val dictionary =
                getTable("sys_dictionary", listOf(query, fields), exceptionContext = "Error retrieving metadata for '$table' using tables 'sys_dictionary', 'sys_dictionary.*', and 'sys_glide_object'.").asDocumentRoot()
            
            try {
                val result = dictionary.dig("result").asJsonArray()
                
                // A table with no dictionary rows is reported as an error, not returned as empty
                // metadata.
                if (result.count() == 0)
                    throw ServiceNowClientException("Did not retrieve any metadata for table '$table' from 'sys_dictionary'.", null)
                
                TableMetadata(
                    table,
                    result.map {
                        
                        //We use a strict dig to throw an error if this structure is ever changed
                        val metadata = it.asJsonObject()
                        
                        val element = try {
                            metadata.dig("element").asString()
                        } catch (e: JsonException) {
                            logger.warnAndDebug("Could not retrieve 'element' from 'sys_dictionary' metadata for table $table ${metadata.toJson()}: ${e.message}", e)
                            // One row without a readable "element" fails the metadata for the
                            // whole table, not just that row.
                            throw ServiceNowClientException("Could not retrieve 'element' from 'sys_dictionary' metadata for table $table", e)
                        }
                        
                        metadata.toElementType(
                            element,
                            "reference.name",
                            "internal_type.name",
                            logger
                        )
                    }
                )
                
            } catch (e: JsonException) {
                logger.warnAndDebug("Could not retrieve 'result' from 'sys_dictionary' json response for table $table ${dictionary.toJson()}: ${e.message}", e)
                throw ServiceNowClientException("Could not retrieve 'result' from 'sys_dictionary' json response for table $table", e)
                
            }
        }
    
    /**
     * Get metadata about a ServiceNow table's specific element.
     * @param table the name of the ServiceNow table
     * @param element the name of the element to get metadata for
     */
    suspend fun getElementMetadata(table: String, element: String): ElementMetadata? =
        handleExceptions("Unable to retrieve metadata for ServiceNow table '$table'. Check that the table is valid.") {
            val query = Query().apply {
                add(HasValue("name", table))
                add(HasValue("element", element))
            }
            val fields = ReturnedFields().apply {
                add("internal_type.name")
                add("reference.name")
                add("element")
            }
            
            val dictionary =
                getTable("sys_dictionary", listOf(query, fields), exceptionContext = "Error retrieving metadata for '$table' using tables 'sys_dictionary', 'sys_dictionary.*', and 'sys_glide_object'.")
            
            
            try {
                val result = dictionary.asDocumentRoot().dig("result").asJsonArray()
                // No matching row returns null here, while getTableMetadata treats an empty result
                // as an error.
                result.firstOrNull()?.asJsonObject()?.toElementType(
                    element,
                    "reference.name",
                    "internal_type.name",
                    logger
                )
                
            } catch (e: JsonException) {
                logger.warnAndDebug("Could not retrieve 'result' from 'sys_dictionary' json response for table $table and element $element ${dictionary.toJson()}: ${e.message}", e)
                throw ServiceNowClientException("Could not retrieve 'result' from 'sys_dictionary' json response for table $table and element $element", e)
            }
        }
    

    /**
     * Parses parameters for building Url query
     * @param requestParameters an array of request parameters
     *
     */
    private fun parseParams(requestParameters: Collection<RequestParameter>): String {
        // Parameters whose text is blank are dropped, and an empty list yields "". This keeps a
        // bare "?" off the path, so addPaging later picks the right separator.
        return requestParameters.filter { it.toString().isNotBlank() }.let {
            if (it.isEmpty()) ""
            else
                "?${it.joinToString("&")}"
        }
    }
    
    /**
     * Gets and pages json objects
     * @param path the URL path to the resource (in relation to the host)
     * @param pagedArrayKey the key used to get the item list on the page Json
     * @param pageSize amount of records to request per page
     */
    private suspend fun getPagedJsonObject(path: String, pagedArrayKey: String, pageSize: Int = 1000): ObjectNode {
        val statement = get<HttpStatement>(path.addPaging(page = 0, pageSize = pageSize))
        return statement.execute { response ->
            // Keep requesting pages while the last one came back full, appending their items to the first page
            val pagedObject = jsonObject(response.readText())
            // Jackson's withArray returns the existing array or adds an empty one under the key. A
            // response without the key therefore counts as a page of 0 items and ends paging.
            val pagedArray = pagedObject.withArray(pagedArrayKey)
            var page = 1
            var lastPageCount = pagedArray.size()
            // Stops at the first page shorter than pageSize. With pageSize 1000 and 2400 records,
            // offsets 0, 1000 and 2000 return 1000, 1000 and 400 items, so there are three
            // requests in all. With exactly 2000 records, a third request returns 0 items and ends
            // the loop. A pageSize of zero or less never enters the loop, so only the first
            // request is made.
            while (pageSize > 0 && lastPageCount >= pageSize) {
                // Each further page goes through get, so it takes its own throttler permit and
                // gets its own retries. These calls run while still inside the execute block of
                // the first request.
                val nextArray = getJsonObject(path.addPaging(page, pageSize)).withArray(pagedArrayKey)
                // Later pages are appended in place to the first page's array, so the returned
                // object is the first page with every record under pagedArrayKey. The first page's
                // other fields are kept unchanged.
                pagedArray.addAll(nextArray)
                lastPageCount = nextArray.size()
                page++
            }
            pagedObject
        }
    }
    
    /**
     * Adds paging to the URL via sysparm limit and offset
     * @param pageSize defines the amount of records to grab in a call
     * @param page the current page you are gathering
     * @receiver the URL being edited
     */
    internal fun String.addPaging(page: Int = 0, pageSize: Int = 1000): String {
        // The query already has a "?" when parseParams added parameters, so paging is appended
        // with "&". For example, "api/now/table/x?sysparm_query=a" with page 2 and pageSize 1000
        // becomes "...?sysparm_query=a&sysparm_offset=2000&sysparm_limit=1000".
        return if (this.contains("?")) {
            this + "&sysparm_offset=${page * pageSize}&sysparm_limit=$pageSize"
        } else {
            this + "?sysparm_offset=${page * pageSize}&sysparm_limit=$pageSize"
        }
    }
    
    /**
     * Retrieves the json object located at the specified path.
     * @param path the URL path to the resource (in relation to the host)
     */
    internal suspend fun getJsonObject(path: String): ObjectNode {
        val response = get<String>(path)
        return jsonObject(response)
    }
    
    /**
     * Posts an object to a url path and parses the response as json.
     * @param path string for url
     * @param content the object to send in the body
     * @return ObjectNode parsed from the server response
     */
    private suspend fun postAndReturnJsonObject(path: String, content: Any): ObjectNode {
        val result = post<String>(path, content)
        // Only a truncated JSON body gets this message, with the raw body logged at error level.
        // Other parse failures propagate as thrown by jsonObject.
        try {
            return jsonObject(result)
        } catch (e: JsonEOFException) {
            logger.error("Response from ServiceNow: $result")
            throw ServiceNowClientException("POST $path to ServiceNow returned an improperly formatted JSON from ServiceNow. Cannot parse errors.", e)
        }
    }
    
    /**
     * A generically written get function that takes in a url path and returns an object deserialized by a given class.
     * Requires the appropriate response object layout.
     * @param path string for url
     */
    suspend inline fun <reified T> get(path: String): T {
        // The permit is taken outside the retry loop, so one permit covers every attempt of a
        // call. No more than maxConnections calls run at once, retries included.
        return throttleCall(throttler) {
            callWithRetries(maxRetries, logger) {
                // The Authorization header is set on every request, including each retry attempt.
                client.get<T>("$url/$path") {
                    header(HttpHeaders.Authorization, token)
                }
            }
        }
    }
    
    /**
     * A generically written Post function that takes in a url path and an object to post.
     * Requires the appropriate response object layout.
     * @param path string for url
     * @param content the object to send in the body
     * @return T returned encoded from server
     */
    suspend inline fun <reified T> post(path: String, content: Any): T {
        return throttleCall(throttler) {
            callWithRetries(maxRetries, logger) {
                client.post<T>("$url/$path") {
                    header(HttpHeaders.Authorization, token)
                    contentType(ContentType.Application.Json)
                    body = content
                }
            }
        }
    }
    
    /**
     * A generically written Put function that takes in a url path and an object to put.
     * Requires the appropriate response object layout.
     * @param path string for url
     * @param content the object to send in the body
     * @return T returned from server
     */
    suspend inline fun <reified T> put(path: String, content: Any): T {
        return throttleCall(throttler) {
            callWithRetries(maxRetries, logger) {
                client.put<T>("$url/$path") {
                    header(HttpHeaders.Authorization, token)
                    contentType(ContentType.Application.Json)
                    body = content
                }
            }
        }
    }
    
    /**
     * A generically written Delete function that takes in a url path.
     * Requires the appropriate response object layout.
     * @param path string for url
     * @return T the response from the server
     */
    suspend inline fun <reified T> delete(path: String): T {
        return throttleCall(throttler) {
            callWithRetries(maxRetries, logger) {
                client.delete<T>("$url/$path") {
                    header(HttpHeaders.Authorization, token)
                }
            }
        }
    }
    
    /**
     * Close the underlying resources (client) for this service now client.
     */
    override fun close() = client.close()
    
    /**
     * Runs [body] and turns request failures into ServiceNowClientExceptions, using [context] in their messages.
     */
    private suspend fun <T> handleExceptions(context: String, body: suspend () -> T): T {
        try {
            return body()
        } catch (e: Exception) {
            // Only request, connection, timeout and decode failures are rewrapped. Any other
            // exception is rethrown unchanged. A 401 becomes the separate unauthorized type, while
            // every other status keeps its code on a ServiceNowClientException.
            throw when (e) {
                is ResponseException -> {
                    val statusCode = e.response.status.value
                    when (statusCode) {
                        NonRecoverableResponseCode.STATUS_UNAUTHORIZED.code -> ServiceNowClientUnauthorizedException(
                                "ServiceNow client unauthorized. Check the supplied username and password.", e, statusCode
                            )
                        NonRecoverableResponseCode.STATUS_FORBIDDEN.code -> ServiceNowClientException(
                                "$context ServiceNow user is not authorized to access a table from the configuration or its metadata. Check the ACL permissions on the user's assigned Roles.", e, statusCode
                            )
                        NonRecoverableResponseCode.STATUS_NOT_FOUND.code -> ServiceNowClientException(
                                "$context Check that the host is a ServiceNow host. (Got response status $statusCode from server.)", e, statusCode
                            )
                        HttpStatusCode.TooManyRequests.value -> ServiceNowClientException(
                            "$context Too many requests have been made to the ServiceNow client (error code 429). Reduce the 'maximum_concurrent_servicenow_requests' in the advanced configuration or reduce the number of other integrations that are collecting using the REST API for that ServiceNow instance during the same period as this adapter. For more information on how to debug this in ServiceNow, see https://support.servicenow.com/kb?id=kb_article_view&sysparm_article=KB0635977", e, statusCode
                            )
                        else -> ServiceNowClientException(
                                "$context (Got response status $statusCode from server.)", e, statusCode
                            )
                        }
                    }
                is ConnectTimeoutException ->
                    ServiceNowClientException("A timeout occurred in the ServiceNow client. If this is the initial collection, reduce the 'Initial Alert Sync Period' in the advanced configuration.", e)
                is ConnectException ->
                    ServiceNowClientException("Unable to connect to ServiceNow. Check hostname.", e)
                is UnknownHostException ->
                    ServiceNowClientException("Unable to connect to ServiceNow. Check hostname.", e)
                    is HttpRequestTimeoutException ->  ServiceNowClientException("A timeout occurred in the ServiceNow client. If this is the initial collection, reduce the 'Initial Alert Sync Period' in the advanced configuration.", e)
                is SocketTimeoutException ->
                        ServiceNowClientException("A timeout occurred in the ServiceNow client. If this is the initial collection, reduce the 'Initial Alert Sync Period' in the advanced configuration.", e)
                is DecodeException -> ServiceNowClientException("$context The ServiceNow response could not be parsed to JSON. This is likely an intermittent error.", e)
                else -> e
            }
        }
    }
}
