/*
 * Prepares an authorized JSON POST to a path under the client's base URL, tracing path and payload
 * first; postWithRetries runs it inside its retries.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.joinPathToBaseUrl
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

// Requesting an HttpStatement only prepares the call; it is executed by the caller.
internal suspend fun ServiceNowClient.postStatement(path: String, content: Any) : HttpStatement {

    logger.trace("Making POST request $path with payload:")
    // The payload is turned into JSON here only for the trace log; the request body is still the
    // original object.
    logger.trace(content.toJson().toString())

    return client.post<HttpStatement>(joinPathToBaseUrl(url, path)) {
        header(HttpHeaders.Authorization, token)
        contentType(ContentType.Application.Json)
        body = content
    }
}
