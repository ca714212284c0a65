/*
 * Unauthorized client failure, catchable apart from other client exceptions.
 */
package com.garterel.domainsplice.httpclients

class ServiceNowClientUnauthorizedException(
    message: String,
    e: Exception?,
    responseCode: Int? = null
) : ServiceNowClientException(message, e, responseCode)
