/*
 * Wraps a failure message and its cause, with an optional HTTP response code.
 */
package com.garterel.domainsplice.httpclients

/**
 * responseCode stays null unless the caller passes one.
 */
class VROpsClientException(message: String, e: Exception, val responseCode: Int?= null) : Exception(message, e)
