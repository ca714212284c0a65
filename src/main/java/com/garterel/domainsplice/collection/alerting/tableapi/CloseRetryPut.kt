package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.callWithRetries
import com.garterel.domainsplice.httpclients.joinPathToBaseUrl
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * The statement is built and run inside the retries, bounded by the client's maxRetries, so a
 * failed request is sent again; the result is its response.
 */
internal suspend fun putWithRetries(c: ServiceNowClient,
                                      path: String,
                                      content: Any): HttpResponse =
    callWithRetries(c.maxRetries, c.logger) { c.putStatement(path, content).execute() }

internal suspend fun ServiceNowClient.putStatement(path: String, content: Any) : HttpStatement =
    client.put<HttpStatement>(joinPathToBaseUrl(url, path)) {
        // The token is sent as the Authorization value unchanged, so any scheme prefix must
        // already be part of it.
        header(HttpHeaders.Authorization, token)
        contentType(ContentType.Application.Json)
        body = content
    }
