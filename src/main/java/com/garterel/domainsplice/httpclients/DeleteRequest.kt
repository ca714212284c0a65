package com.garterel.domainsplice.httpclients

import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.HttpMethod

/**
 * Makes a [HttpMethod.Delete] request to [ServiceNowClient.url] with given [path]
 *
 * @param path a relative path to append to the base url
 * @return the response body read as [T]
 */
suspend inline fun <reified T> ServiceNowClient.delete(path : String) : T {
  // Inline with reified T lets the response be read as T, so callers must name a concrete type.
  return this.client.request<T>(joinPathToBaseUrl(this@delete.url, path)) {
    method = HttpMethod.Delete
    header("Authorization", this@delete.token)
  }
}
