package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode

import io.ktor.client.statement.HttpResponse

internal suspend fun VROpsClient.createGroupPost(path: String, jsonBody: ObjectNode): HttpResponse {
    // The request is built and sent inside the block handed to callWithRetries.
    return callWithRetries(maxRetries, logger) {
        createGroupPostRequest(path, jsonBody).execute()
    }
}
