/*
 * Issues an HTTP DELETE against a path under the owner's base URL, with an empty body and the
 * owner's token as the Authorization header, and hands back the response unchecked. A new builder
 * is made on every execute call, so nothing carries over between calls.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom

internal class DeleteRelationshipRequest(private val _owner: ServiceNowClient, private val _path: String) {
    suspend fun execute() : HttpResponse {
        val _urlString = joinPathToBaseUrl(_owner.url, _path)
        val requestBuilder = HttpRequestBuilder()
        // Default URL parts, overwritten by the full URL taken below
        requestBuilder.url("http", "localhost", 0, "/")
        requestBuilder.method = HttpMethod.Delete
        requestBuilder.body = EmptyContent
        // The joined URL's parsed parts overwrite the placeholder scheme, host, port and path.
        requestBuilder.url.takeFrom(_urlString)
        requestBuilder.header("Authorization", _owner.token)

        // The statement runs on the owner's client.
        val statement = HttpStatement(requestBuilder, _owner.client)
        return statement.execute()
    }
}
