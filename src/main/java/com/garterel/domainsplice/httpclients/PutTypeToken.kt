package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Same pattern for Any?, a type that admits any result, including null.
 */
class PutTypeToken : TypeBase<Any?>()
