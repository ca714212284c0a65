package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

/**
 * Create group type http request.
 *
 * @param path The url effective path.
 * @param jsonBody The json body to send with the request.
 */
internal suspend fun VROpsClient.createGroupTypeRequest(path: String, jsonBody: ObjectNode): HttpStatement = client.post<HttpStatement>(joinPathToBaseUrl(url, path)) {
    accept(ContentType.Application.Json)
    // Uses the vRealizeOpsToken scheme, not Bearer.
    header("Authorization", "vRealizeOpsToken $token")
    header("X-vRealizeOps-API-use-unsupported", true)
    // Serialized to a string here and sent as TextContent, so the body does not depend on JSON
    // features installed on the client.
    body = TextContent(jacksonObjectMapper().writeValueAsString(jsonBody), ContentType.Application.Json)
}
