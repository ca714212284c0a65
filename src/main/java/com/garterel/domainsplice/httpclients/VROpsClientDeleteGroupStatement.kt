/*
 * Sends a DELETE to a VROps path joined onto the client's base URL, with JSON accept and token
 * headers, and returns an HttpStatement for the caller to run.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType

class VROpsClientDeleteGroupStatement(
    private val client: VROpsClient,
    private val path: String
) {
    suspend operator fun invoke(): HttpStatement =
        client.client.delete<HttpStatement>(joinPathToBaseUrl(client.url, path)) {
            accept(ContentType.Application.Json)
            // The token is read from the client each time invoke runs, not when this object is
            // built.
            header("Authorization", "vRealizeOpsToken ${client.token}")
            header("X-vRealizeOps-API-use-unsupported", true)
        }
}
