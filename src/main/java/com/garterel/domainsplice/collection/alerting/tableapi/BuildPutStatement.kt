/*
 * Builds, without sending, a ktor PUT statement against the client's base URL joined with the
 * given path. It carries the client's token as the Authorization header and the payload as a JSON
 * body. The path and payload are logged at trace level first, and callers run the statement with
 * execute.
 */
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
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom

internal suspend fun ServiceNowClient.buildPutStatement(path: String, content: Any?): HttpStatement {
  logger.trace("Making PUT request $path with payload:")
  // A null payload logs the text null here.
  logger.trace(content?.toJson().toString())

  return HttpStatement(
    builder = HttpRequestBuilder().apply {
      // Default target, overwritten by the full URL below
      url("http", "localhost", 0, "/")
      method = HttpMethod.Put
      body = EmptyContent

      url.takeFrom(this@buildPutStatement.url.joinPathToBaseUrl(path))

      header("Authorization", token)

      contentType(ContentType.Application.Json)
      // A null payload sends an empty body instead.
      body = content ?: EmptyContent
    },
    client = client
  )
}
