package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpResponse

/**
 * Subclassing TypeBase keeps HttpResponse available as a generic type token at runtime.
 */
class AddRelationshipsResponseType : TypeBase<HttpResponse>()
