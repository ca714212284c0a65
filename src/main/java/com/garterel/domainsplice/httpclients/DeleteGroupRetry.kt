/*
 * Runs the group delete statement for path through callWithRetries with the client's retry limit
 * and logger; each lambda call builds a new statement.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.statement.HttpResponse

class DeleteGroupRetry(private val client: VROpsClient, private val path: String) {
    suspend operator fun invoke(): HttpResponse {
        return callWithRetries(client.maxRetries, client.logger) { VROpsClientDeleteGroupStatement(client, path)().execute() }
    }
}
