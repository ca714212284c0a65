package com.garterel.domainsplice.httpclients

import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders

/**
 * A suspend function value: nothing is sent until invoke runs, and each attempt sends the request.
 */
internal class DeleteResourceWithRetries(private val owner: VROpsClient, private val path: String) :
    suspend () -> HttpResponse {
    override suspend fun invoke(): HttpResponse {
        return callWithRetries(owner.maxRetries, owner.logger) {
            // URL and token are read inside the retried block, so each run of the block uses the
            // owner's current values.
            val url = joinPathToBaseUrl(owner.url, path)
            owner.client.delete<HttpStatement>(url) {
                accept(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "vRealizeOpsToken ${owner.token}")
                //this header allows for internal APIs to be called on the VROps Instance
                header("X-vRealizeOps-API-use-unsupported", true)
            }.execute()
        }
    }
}
