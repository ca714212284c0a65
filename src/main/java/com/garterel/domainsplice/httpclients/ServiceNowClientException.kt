/*
 * Wraps a client failure's cause, optionally recording the HTTP response code.
 */
package com.garterel.domainsplice.httpclients

@Suppress("MemberVisibilityCanBePrivate")
open class ServiceNowClientException(
    message: String,
    e: Exception?,
    val responseCode: Int? = null
) : Exception(message, e)
