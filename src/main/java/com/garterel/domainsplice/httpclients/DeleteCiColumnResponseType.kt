package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpResponse

/**
 * Keeps HttpResponse as a runtime type token, yielding the raw response.
 */
class DeleteCiColumnResponseType : TypeBase<HttpResponse>()
