/*
 * Same DELETE as the statement variant, but the inline reified invoke decodes the response into
 * whatever type the caller names.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.http.ContentType

class VROpsClientDeleteRequest(
    @PublishedApi internal val client: VROpsClient,
    @PublishedApi internal val path: String
) {
    suspend inline operator fun <reified T> invoke(): T =
        client.client.delete<T>(joinPathToBaseUrl(client.url, path)) {
            accept(ContentType.Application.Json)
            header("Authorization", "vRealizeOpsToken ${client.token}")
            header("X-vRealizeOps-API-use-unsupported", true)
        }
}
