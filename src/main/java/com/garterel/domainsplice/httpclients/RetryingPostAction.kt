package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode

import io.ktor.client.statement.HttpStatement

internal class RetryingPostAction(
    private val client: VROpsClient,
    private val path: String,
    private val jsonBody: ObjectNode
) {
    suspend fun invoke(): HttpStatement =
        callWithRetries(
            maxRetries = client.maxRetries,
            logger = client.logger
        ) {
            // Each attempt builds a fresh statement, so the client's current token and URL are
            // read again.
            PostStatementAction(client, path, jsonBody).invoke()
        }
}
