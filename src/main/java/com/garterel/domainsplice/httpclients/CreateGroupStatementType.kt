package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * Subclassing TypeBase keeps HttpStatement as a type argument available at runtime.
 */
private class CreateGroupStatementType : TypeBase<HttpStatement>()
