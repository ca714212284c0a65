package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.toJson
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Inline with reified T so client.post can decode the response body into the caller's type at
 * runtime.
 */
internal suspend inline fun <reified T> ServiceNowClient.postRequest(path: String, content: Any): T {
    logger.trace("Making POST request $path with payload:")
    logger.trace("${toJson(content)}")

    return client.post(joinPathToBaseUrl(url, path)) {
        header("Authorization", token)
        contentType(ContentType.Application.Json)
        body = content
    }
}
