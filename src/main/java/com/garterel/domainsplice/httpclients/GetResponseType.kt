package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Type token for Any, so the body's shape stays untyped.
 */
internal class GetResponseType : TypeBase<Any>()
