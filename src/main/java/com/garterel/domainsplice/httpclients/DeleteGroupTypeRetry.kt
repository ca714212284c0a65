package com.garterel.domainsplice.httpclients

class DeleteGroupTypeRetry(private val client: VROpsClient, private val path: String) {
    /**
     * Each invocation of the lambda builds and sends a fresh statement.
     */
    suspend operator fun invoke() = callWithRetries(client.maxRetries, client.logger) { DeleteGroupTypeRequest(client, path).invoke().execute() }
}
