package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.callWithRetries
import io.ktor.client.statement.HttpResponse

/**
 * Same wrapper as putWithRetries: attempts bounded by maxRetries, each one sending the request; the
 * response is returned.
 */
internal suspend fun postWithRetries(c: ServiceNowClient,
                                     path: String,
                                     content: Any): HttpResponse =
    callWithRetries(c.maxRetries, c.logger) { c.postStatement(path, content).execute() }
