package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

// Keeps the HttpStatement type argument available through reflection
class DeleteResourceTypeInfo : TypeBase<HttpStatement>()
