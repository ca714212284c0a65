package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode
import io.ktor.client.statement.HttpResponse

/**
 * Send a create group type http request, retrying it through [callWithRetries].
 *
 * @param path The url effective path.
 * @param jsonBody The json body to send with the request.
 */
internal suspend fun VROpsClient.createGroupTypeWithRetries(
    path: String,
    jsonBody: ObjectNode
): HttpResponse = callWithRetries(maxRetries, logger) { createGroupTypeRequest(path, jsonBody).execute() }
