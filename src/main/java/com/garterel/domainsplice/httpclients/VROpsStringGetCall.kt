package com.garterel.domainsplice.httpclients

import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType

internal class VROpsStringGetCall(private val client: VROpsClient, private val path: String) {
    /**
     * The body is returned as a plain String, so no reified type is needed. Keep these headers the
     * same as in VROpsGetCall.
     */
    suspend operator fun invoke(): String = client.client.get(urlString = joinPathToBaseUrl(client.url, path)) {
        /*
         * This block acts as:
         *  - Desired Response Content Type
         *  - Auth Header
         *  - Opts in to the unsupported vROps API.
         */
        accept(ContentType.Application.Json)

        header("Authorization", String.format("vRealizeOpsToken %s", client.token))
        header("X-vRealizeOps-API-use-unsupported", true)
    }
}
