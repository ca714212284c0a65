/*
 * Issues an authorized JSON PUT to a path under the client's base URL, returning the response body
 * as T.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.toJson
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Reified T lets the generic put call know the response type at runtime.
 */
suspend inline fun <reified T> ServiceNowClient.put(path: String, content: Any): T {
    logger.trace("Making PUT request $path with payload:")

    logger.trace(content.toJson().toString())

    val urlString = url.joinPathToBaseUrl(path)

    return client.put<T>(urlString) {
        header("Authorization", token)
        contentType(ContentType.Application.Json)
        body = content
    }
}
