package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Type token for reading a vROps response body as a String.
 */
class VROpsStringType : TypeBase<String>()
