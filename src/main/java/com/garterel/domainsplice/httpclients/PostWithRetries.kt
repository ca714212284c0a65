package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

internal class PostWithRetries(
    private val client: VROpsClient,
    private val path: String,
    private val jsonBody: ObjectNode
) {
    /**
     * Request, headers and body are all built and sent inside the retry block, so every run of it
     * reads the current token and re-serializes jsonBody.
     */
    suspend operator fun invoke(): HttpResponse {
        return callWithRetries(client.maxRetries, client.logger) {
            val url = joinPathToBaseUrl(client.url, path)
            client.client.post<HttpStatement>(url) {
                accept(ContentType.Application.Json)
                header("Authorization", "vRealizeOpsToken ${client.token}")
                // The Boolean is sent as its text form, "true".
                header("X-vRealizeOps-API-use-unsupported", true)
                body = TextContent(jacksonObjectMapper().writeValueAsString(jsonBody), ContentType.Application.Json)
            }.execute()
        }
    }
}
