package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode

import io.ktor.client.statement.HttpResponse

internal class RetryingPostAction(
    private val client: VROpsClient,
    private val path: String,
    private val jsonBody: ObjectNode
) {
    suspend fun invoke(): HttpResponse =
        callWithRetries(
            maxRetries = client.maxRetries,
            logger = client.logger
        ) {
            // Each attempt builds and sends a fresh statement, so the client's current token and
            // URL are read again.
            PostStatementAction(client, path, jsonBody).invoke().execute()
        }
}
