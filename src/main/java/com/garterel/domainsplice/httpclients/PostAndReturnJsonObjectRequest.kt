/*
 * Sends content as a JSON POST through the ServiceNow client with its Authorization token, logs
 * the payload at trace level first, and returns the response as a String.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.toJson
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun ServiceNowClient.postAndReturnJsonObjectRequest(path: String, content: Any): String {
    logger.trace("Making POST request $path with payload:")
    logger.trace("${content.toJson()}")

    // The String return type makes post read the response body as text.
    return client.post(joinPathToBaseUrl(url, path)) {
        header("Authorization", token)
        contentType(ContentType.Application.Json)
        body = content
    }
}
