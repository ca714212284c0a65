package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Subclassing keeps String as the superclass type argument, so it stays readable at runtime
 * despite erasure.
 */
class JsonObjectStringType: TypeBase<String>()
