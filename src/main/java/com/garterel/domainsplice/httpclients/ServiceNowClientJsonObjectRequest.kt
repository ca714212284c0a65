/*
 * Sends the same authenticated GET as the Any-typed request class, but gives back its result typed
 * as a String.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

class ServiceNowClientJsonObjectRequest(private val serviceNow: ServiceNowClient, private val path: String) {

    suspend operator fun invoke(): String {
        return serviceNow.client.get(joinPathToBaseUrl(serviceNow.url, path)) {
            // The token is the whole header value, so any scheme prefix must already be in it.
            header(HttpHeaders.Authorization, serviceNow.token)
        }
    }
}
