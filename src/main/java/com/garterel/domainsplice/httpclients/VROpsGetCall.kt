package com.garterel.domainsplice.httpclients

import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType

@PublishedApi internal class VROpsGetCall(val client: VROpsClient, val path: String) {
    /**
     * Inline and reified so that T is still known at each call site; the generic get<T> needs that
     * to read the response body as T.
     */
    suspend inline operator fun <reified T> invoke(): T {

        val joinPath = joinPathToBaseUrl(client.url, path)

        return client.client.get<T>(urlString = joinPath) {
            /*
             * This block acts as:
             *  - Desired Response Content Type
             *  - Auth Header
             *  - Opts in to the unsupported vROps API.
             */
            accept(ContentType.Application.Json)

            // The token follows the vRealizeOpsToken scheme word, not Bearer.
            header("Authorization", String.format("vRealizeOpsToken %s", client.token))
            header("X-vRealizeOps-API-use-unsupported", true)
        }
    }
}
