package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Keeps HttpStatement as a runtime type argument through the generic superclass
 */
class HttpStatementType : TypeBase<HttpStatement>()
