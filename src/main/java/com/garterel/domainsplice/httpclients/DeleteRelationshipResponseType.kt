package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpResponse

/**
 * Subclassing keeps HttpResponse visible at runtime as a type token.
 */
internal class DeleteRelationshipResponseType : TypeBase<HttpResponse>()
