/*
 * Prepares an authorized GET statement for the path on the base URL; nothing is sent until it is
 * executed.
 */
package com.garterel.domainsplice.httpclients

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpStatement

suspend fun ServiceNowClient.getPagedStatement(path: String) = client.get<HttpStatement>(joinPathToBaseUrl(url, path)) {
            header("Authorization", token)
}
