package com.garterel.domainsplice.httpclients

import io.ktor.http.HttpStatusCode

/**
 * Non Recoverable Response Code
 *
 * This class keeps track if the response code is unlikely to be solved by a retry
 */
enum class NonRecoverableResponseCode(val code: Int) {
    /**
     * Each code holds the numeric HTTP status, for example 400 here and 404 for STATUS_NOT_FOUND.
     */
    STATUS_BAD_REQUEST(HttpStatusCode.BadRequest.value),
    STATUS_UNAUTHORIZED(HttpStatusCode.Unauthorized.value),
    STATUS_FORBIDDEN(HttpStatusCode.Forbidden.value),
    STATUS_NOT_FOUND(HttpStatusCode.NotFound.value),
    STATUS_INTERNAL_SERVER_ERROR(HttpStatusCode.InternalServerError.value)
}
