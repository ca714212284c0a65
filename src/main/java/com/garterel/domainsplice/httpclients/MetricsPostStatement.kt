/*
 * Builds a Ktor POST request to a path under the client's base URL, sending a Jackson JSON tree as
 * text with the client's token in the Authorization header. Each call makes a new request builder
 * and wraps it in an HttpStatement bound to client.client, so nothing reaches the network until
 * the caller executes the statement.
 */
package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.takeFrom

class MetricsPostStatement(
        private val client: VROpsClient,
        private val path: String,
        private val jsonBody: ObjectNode)
{
    suspend operator fun invoke(): HttpStatement {

        val urlString = joinPathToBaseUrl(client.url, path)

        val request = HttpRequestBuilder().apply {
            url("http", "localhost", 0, "/")
            method = HttpMethod.Post
            body = EmptyContent
            // takeFrom overwrites the scheme, host, port and path set just above with those parsed
            // from the joined URL string.
            url.takeFrom(urlString)
            accept(ContentType.Application.Json)
            header("Authorization", "vRealizeOpsToken ${client.token}")
            header("X-vRealizeOps-API-use-unsupported", true)
        }

        // Serialize the body with Jackson and send it as JSON text
        val json = jacksonObjectMapper().writeValueAsString(jsonBody)
        request.apply { body = TextContent(json, ContentType.Application.Json) }

        return HttpStatement(request, client.client)
    }
}
