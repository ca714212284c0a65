/*
 * Builds, but does not send, a JSON POST request to the client's base URL joined with the path,
 * carrying the client's token and an extra API header, and returns it as an HttpStatement for the
 * caller to execute.
 */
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
 * Creates an [HttpStatement] with the parameters given
 */
internal class PostStatementAction(
    private val client: VROpsClient,
    private val path: String,
    private val jsonBody: ObjectNode
) {
    suspend fun invoke(): HttpStatement {
        val url = joinPathToBaseUrl(client.url, path)

        val statement = client.client.post<HttpStatement>(url) {
            accept(ContentType.Application.Json)
            // The token is read from the client each time a statement is built.
            header("Authorization", "vRealizeOpsToken ${client.token}")
            header("X-vRealizeOps-API-use-unsupported", true)

            val json = jacksonObjectMapper().writeValueAsString(jsonBody)
            body = TextContent(json, ContentType.Application.Json)
        }

        return statement
    }
}
