/*
 * Sends a JSON POST to a path under the client's base URL, authorized with the client's token,
 * after tracing the payload.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.toJson
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * Logs the payload and POSTs [content] as JSON to [path] relative to [ServiceNowClient.url]
 */
suspend fun ServiceNowClient.postRelationships(path : String, content : Any) : HttpResponse {
  logger.trace("Making POST request $path with payload:")
  // This string is only logged; the request body below is the object itself.
  logger.trace(content.toJson().toString())
  return this.client.request<HttpResponse> {
    // The qualified this is needed because inside the builder lambda, url and token would
    // otherwise resolve against the request builder.
    url(joinPathToBaseUrl(this@postRelationships.url, path))
    header("Authorization", this@postRelationships.token)
    method = HttpMethod.Post
    contentType(ContentType.Application.Json)
    body = content
  }
}
