package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.callWithRetries

import io.ktor.client.statement.HttpStatement

/**
 * The statement is built inside the lambda so callWithRetries can rebuild it per attempt.
 */
internal suspend fun ServiceNowClient.putWithRetries(path: String, content: Any?): HttpStatement =
  callWithRetries(maxRetries, logger) { buildPutStatement(path, content) }
