package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Captures [HttpStatement] as a generic superclass type argument, so the type is not erased and can be
 * read back when receiving http responses.
 */
internal class CreateResourceStatementType: TypeBase<HttpStatement>()
