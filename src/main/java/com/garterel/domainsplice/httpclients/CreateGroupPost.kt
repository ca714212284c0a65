package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode

import io.ktor.client.statement.HttpStatement

internal suspend fun VROpsClient.createGroupPost(path: String, jsonBody: ObjectNode): HttpStatement {
    // The request is built inside the block handed to callWithRetries.
    return callWithRetries(maxRetries, logger) {
        createGroupPostRequest(path, jsonBody)
    }
}
