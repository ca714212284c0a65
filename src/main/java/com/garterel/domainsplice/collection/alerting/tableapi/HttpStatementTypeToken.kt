package com.garterel.domainsplice.collection.alerting.tableapi

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * A Type Token used for HTTP Statements
 */
class HttpStatementTypeToken : TypeBase<HttpStatement>()
