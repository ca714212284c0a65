package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.joinPathToBaseUrl
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom

/**
 * Builds a PUT HttpStatement with a JSON payload.
 *
 * @param path the path to join to the client url
 * @param content the content of the PUT request
 * @return the HttpStatement result for the PUT
 */
internal suspend fun ServiceNowClient.putStatement(path: String, content: Any?): HttpStatement {
    logger.trace("Making PUT request $path with payload:")
    logger.trace(content?.toJson().toString())
    val targetUrl = joinPathToBaseUrl(this.url, path)
    // Nothing is sent here; the statement runs only when the caller executes it.
    return HttpStatement(HttpRequestBuilder().apply {
        // Placeholder address; takeFrom below replaces protocol, host and path with the joined
        // URL.
        url("http", "localhost", path = "/")
        method = HttpMethod.Put
        body = EmptyContent
        url.takeFrom(targetUrl)

        // The token is sent as-is, with no scheme prefix added here.
        header(HttpHeaders.Authorization, this@putStatement.token)

        contentType(ContentType.Application.Json)
        // Replaces the earlier EmptyContent with the unconverted payload object.
        body = content ?: EmptyContent
    }, this@putStatement.client)
}
