package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Typetoken for [HttpStatement]
 */
class HttpStatementTypeToken: TypeBase<HttpStatement>()
