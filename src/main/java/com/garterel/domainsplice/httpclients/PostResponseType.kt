package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Subclassing fixes TypeBase's type argument to Any in the class signature.
 */
class PostResponseType : TypeBase<Any>()
