package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Subclassing TypeBase keeps the HttpStatement type argument available at runtime.
 */
private class HttpStatementTypeToken: TypeBase<HttpStatement>()
