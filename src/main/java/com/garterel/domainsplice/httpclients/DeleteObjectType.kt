package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Type token for Any, leaving the response body's type unconstrained.
 */
class DeleteObjectType : TypeBase<Any>()
