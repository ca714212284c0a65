package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.httpclients.callWithRetries
import com.garterel.domainsplice.httpclients.joinPathToBaseUrl
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

/**
 * Add a note to an alert in VROps
 *
 * @property vrOpsClient The Aria Operations client that will add the note
 * @property path The API path to use
 * @property jsonBody The json body to attach to the API call
 */
internal class AddNoteWithRetries(
        private val vrOpsClient: VROpsClient,
        private val path: String,
        private val jsonBody: ObjectNode) {

    /**
     * The whole request is built and sent inside the retry block, so every attempt sends its own
     * headers and body.
     */
    suspend operator fun invoke(): HttpResponse = callWithRetries(vrOpsClient.maxRetries, vrOpsClient.logger) {
        vrOpsClient.client.post<HttpStatement>(joinPathToBaseUrl(vrOpsClient.url, path)) {
            accept(ContentType.Application.Json)
            header("Authorization", "vRealizeOpsToken ${vrOpsClient.token}")
            header("X-vRealizeOps-API-use-unsupported", true)
            // The body is serialized to JSON text again on each retry attempt and sent with an
            // explicit JSON content type.
            val cachedJson = jacksonObjectMapper().writeValueAsString(jsonBody)
            body = TextContent(cachedJson, ContentType.Application.Json)
        }.execute()
    }


}
