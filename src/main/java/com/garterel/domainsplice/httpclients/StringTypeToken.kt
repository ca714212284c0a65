package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Subclassing TypeBase keeps String as a type argument at runtime despite generic erasure.
 */
class StringTypeToken : TypeBase<String>()
