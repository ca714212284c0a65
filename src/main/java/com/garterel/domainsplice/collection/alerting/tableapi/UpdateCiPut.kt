/*
 * Sends a JSON PUT of a fixed payload to a path under the ServiceNow client's base URL, retrying
 * with the client's retry count and logger, and returns the last response.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.callWithRetries
import com.garterel.domainsplice.httpclients.joinPathToBaseUrl
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class UpdateCiPut(private val serviceNow: ServiceNowClient, private val path: String, private val content: Any) {
    suspend fun run(): HttpResponse {
        // The whole block reruns on each attempt, so the payload is trace-logged once per try.
        return callWithRetries(maxRetries = serviceNow.maxRetries, logger = serviceNow.logger) {
            serviceNow.logger.trace("Making PUT request $path with payload:")
            serviceNow.logger.trace(content.toJson().toString())
            // Requesting an HttpStatement leaves the request unsent; it is executed here, so a
            // failed send is retried.
            serviceNow.client.put<HttpStatement>(
                urlString = joinPathToBaseUrl(
                    serviceNow.url,
                    path
                )){
                // The token is sent unchanged as the Authorization value, so any scheme prefix
                // must already be part of it.
                header("Authorization", serviceNow.token)
                contentType(ContentType.Application.Json)
                body = content
            }.execute()
        }

    }
}
