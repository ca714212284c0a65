/*
 * Builds an unsent DELETE statement for a path under the client's base URL, with a JSON accept
 * header, token authorization and the unsupported-API flag.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.accept
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod

class DeleteGroupTypeRequest(private val client: VROpsClient, private val path: String) {
    operator fun invoke(): HttpStatement{
        val urlString = joinPathToBaseUrl(client.url, path)

        val builder = HttpRequestBuilder().apply {
            url(urlString)
            method = HttpMethod.Delete
            body = EmptyContent
            accept(ContentType.Application.Json)
            header("Authorization", "vRealizeOpsToken ${client.token}")
            // The boolean true is sent as its string form.
            header("X-vRealizeOps-API-use-unsupported", true)
        }

        // No network traffic happens until the caller calls execute on this statement.
        return HttpStatement(builder, client.client)
    }
}
