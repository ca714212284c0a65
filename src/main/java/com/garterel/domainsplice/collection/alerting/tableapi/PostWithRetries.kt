package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.callWithRetries
import io.ktor.client.statement.HttpStatement

/**
 * Same wrapper as putWithRetries: attempts bounded by maxRetries, statement returned for the
 * caller to run.
 */
internal suspend fun postWithRetries(c: ServiceNowClient,
                                     path: String,
                                     content: Any): HttpStatement =
    callWithRetries(c.maxRetries, c.logger) { c.postStatement(path, content) }
