/*
 * Posts a release request for the delegate's token to its base URL and returns the response body
 * as a String.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType

/**
 * Release the current token
 */
suspend fun releaseTokenRequest(
        delegate: VROpsClient.TokenDelegate): String {

    try {
        return delegate.client.post<String>(joinPathToBaseUrl(delegate.url, "suite-api/api/auth/token/release")) {
            accept(ContentType.Application.Json)
            header("Authorization", "vRealizeOpsToken ${delegate.tokenObject.get("token").asText()}")
        }
    } catch (e: Throwable) {
        // Failures are only traced here and then rethrown, so callers still receive the original
        // exception.
        delegate.logger.trace(e.localizedMessage, e)
        throw e
    }
}
