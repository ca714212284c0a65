/*
 * Builds, but does not send, a JSON POST request for this client: the path is joined to the
 * client's base URL, the token goes in the Authorization header, and the body is serialized to
 * JSON text.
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
import io.ktor.http.takeFrom
import io.ktor.http.content.TextContent

internal fun VROpsClient.createGroupPostRequest(path: String, jsonBody: ObjectNode): HttpStatement {
    val urlString = joinPathToBaseUrl(url, path)

    val builder = HttpRequestBuilder().apply {
        // Default target and empty body, replaced below by the real URL and JSON payload
        url("http", "localhost", 0, "/")
        this.method = HttpMethod.Post
        this.body = EmptyContent
        this.url.takeFrom(urlString)
        accept(ContentType.Application.Json)
        this.header("Authorization", "vRealizeOpsToken $token")
        this.header("X-vRealizeOps-API-use-unsupported", true)

        // Replaces the empty body set earlier; a new Jackson mapper serializes the node on each
        // call.
        this.body = TextContent(
            jacksonObjectMapper().writeValueAsString(jsonBody),
            contentType = ContentType.Application.Json
        )
    }

    // Nothing is sent yet; the request runs only when execute is called on this statement.
    return HttpStatement(builder, client)
}
