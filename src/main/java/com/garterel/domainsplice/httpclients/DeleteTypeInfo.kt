package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

/**
 * TypeBase subclass that keeps HttpStatement as its concrete type argument.
 */
internal class DeleteTypeInfo : TypeBase<HttpStatement>()
