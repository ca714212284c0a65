package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.callWithRetries

import io.ktor.client.statement.HttpResponse

/**
 * The statement is built and run inside the lambda so callWithRetries rebuilds and resends it per
 * attempt.
 */
internal suspend fun ServiceNowClient.putWithRetries(path: String, content: Any?): HttpResponse =
  callWithRetries(maxRetries, logger) { buildPutStatement(path, content).execute() }
