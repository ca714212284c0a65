/*
 * Sends an authenticated JSON POST to a path joined onto the client's base URL, inside the retry
 * helper, using the client's retry limit and logger. Every attempt rereads the HTTP client, URL
 * and token and serializes the body again, and the caller gets back the raw response.
 */
package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.httpclients.callWithRetries
import com.garterel.domainsplice.httpclients.joinPathToBaseUrl
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent

class SuspendAlertRequest constructor(private val client: VROpsClient, private val path: String, private val jsonBody: ObjectNode) {
    suspend operator fun invoke(): HttpResponse {

       return callWithRetries(client.maxRetries, client.logger) {
            val client = this.client.client
            val fullPath = joinPathToBaseUrl(this.client.url, path)
            return@callWithRetries client.post<HttpStatement>(fullPath) {
                accept(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "vRealizeOpsToken ${this@SuspendAlertRequest.client.token}")
                header("X-vRealizeOps-API-use-unsupported", true)
                val json = jacksonObjectMapper().writeValueAsString(jsonBody)
                body = TextContent(json, ContentType.Application.Json)
            }.execute()
        }
    }
}
