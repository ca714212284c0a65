/*
 * Sends the metrics POST through callWithRetries with the client's retry limit and logger; the
 * lambda builds and executes a fresh MetricsPostStatement each time it is called.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.SimpleLogger
import com.fasterxml.jackson.databind.node.ObjectNode

import io.ktor.client.statement.HttpResponse

class MetricsPostWithRetries(
        private val client: VROpsClient,
        private val path: String,
        private val jsonBody: ObjectNode)
{
    suspend operator fun invoke(): HttpResponse =
        callWithRetries(client.maxRetries, client.logger)
        { MetricsPostStatement(client, path, jsonBody)().execute() }
}
