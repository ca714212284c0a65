/*
 * Wraps one authenticated GET to a path joined onto the client's base URL, run by calling the
 * object like a function.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

class ServiceNowClientGetRequest(private val serviceNow: ServiceNowClient, private val path: String) {

    suspend operator fun invoke(): Any {
        return serviceNow.client.get(joinPathToBaseUrl(serviceNow.url, path)) {
            // The stored token goes in unchanged as the whole Authorization value.
            header(HttpHeaders.Authorization, serviceNow.token)
        }
    }
}
