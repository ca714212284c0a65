/*
 * Holds two POST helpers. The ServiceNow one sends any object as JSON and decodes the reply into
 * the caller's type. The vRealize Operations one builds the request by hand from a Jackson
 * ObjectNode and returns the reply as Any.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.toJson
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.http.content.TextContent

/**
 * Being inline with a reified T lets post decode the reply into whatever type the caller asks for.
 */
internal suspend inline fun <reified T> ServiceNowClient.postRequest(path: String, content: Any): T {
    logger.trace("Making POST request $path with payload:")
    logger.trace("${content.toJson()}")

    return client.post(joinPathToBaseUrl(url, path)) {
        header("Authorization", token)
        contentType(ContentType.Application.Json)
        body = content
    }
}

internal suspend fun VROpsClient.postRequest(
    path: String,
    jsonBody: ObjectNode
): Any {
    val fullUrl = joinPathToBaseUrl(url, path)
    val request = HttpRequestBuilder().apply {
        url("http", "localhost", 0, "/")
        method = HttpMethod.Post
        body = EmptyContent
        // takeFrom parses fullUrl and overwrites the placeholder scheme, host, port and path set
        // earlier.
        url {
            takeFrom(fullUrl)
        }
        accept(ContentType.Application.Json)
        header("Authorization", "vRealizeOpsToken $token")
        header("X-vRealizeOps-API-use-unsupported", true)
        val mapper = jacksonObjectMapper()
        // Jackson turns the node into a JSON string, and TextContent sends it with a JSON content
        // type, replacing EmptyContent.
        val string: String = mapper.writeValueAsString(jsonBody)
        body = TextContent(string, contentType = ContentType.Application.Json)
    }
    // Executes the request and completes the response after reading the body
    return HttpStatement(request, client).receive<Any>()
}
