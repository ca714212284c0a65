package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.DecodeException
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.ResponseException
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import java.net.ConnectException
import java.net.UnknownHostException

private const val TIMEOUT_MSG = "A timeout occurred in the Aria Operations client."

/**
 * Attempts to execute the given [body], catching any [VROpsClientException] exceptions and absorbing them by warning
 * them, instead of throwing them.
 *
 * @param context A contextual message to include when debugging.
 * @param logger The logger to use for printing caught issues.
 * @param body The body of the routine to execute.
 */
suspend fun <T> suppressExceptions(context: String, logger: SimpleLogger, body: suspend () -> T): T? {
    return try {
        handleExceptions(context, logger, body)
    } catch (e: VROpsClientException) {
        // Only VROpsClientException is absorbed here. Any other type that handleExceptions lets
        // through or throws reaches the caller unchanged.
        logger.warnAndDebug(e.localizedMessage, e)
        // A null result means a client failure was logged, though a body whose T is nullable can
        // also return null on success.
        null
    }
}

/**
 * Executes the given [body], converting thrown exceptions into [VROpsClientException]s that give clearer reasons as
 * to what could have gone wrong with the Aria Operations server.
 *
 * Response decoding failures are converted to [ServiceNowClientException]; unrecognised exceptions are rethrown as is.
 *
 * @param context A contextual message that is always logged as a warning when an exception occurs.
 * @param logger The logger to use for the warning.
 * @param body The body of the routine to execute.
 */
@Suppress("SHADOW_RECEIVER")
suspend fun <T> handleExceptions(context: String, logger: SimpleLogger,
                                 body: suspend () -> T): T {
    return try {
        body()
    } catch (e: Exception) {
        // Always warn
        logger.warn(context)

        // Catch the remaining exceptions and handle them
        when (e) {
            is ResponseException -> {
                when (e.response.status.value) {
                    NonRecoverableResponseCode.STATUS_UNAUTHORIZED.code -> {
                        throw VROpsClientException("Aria Operations client unauthorized. Check the supplied username and password.",
                                e, e.response.status.value)
                    }
                    NonRecoverableResponseCode.STATUS_FORBIDDEN.code -> {
                        throw VROpsClientException("Aria Operations client is forbidden access to the given call.",
                                e, e.response.status.value)
                    }
                    NonRecoverableResponseCode.STATUS_BAD_REQUEST.code -> {
                        val message = try {
                            val json = e.response.asJson().asDocumentRoot()
                            // Failure messages are joined in order, e.g. failureMessage entries
                            // "a" and "b" give "a, b".
                            json["validationFailures"].asJsonArray().joinToString(", ") {
                                it.asJsonObject()["failureMessage"].asString()
                            }
                        } catch (e: JsonException) {
                            "The request was invalid."
                        }

                        throw VROpsClientException("Aria Operations client failed with status " +
                                "${e.response.status.value} for the following reasons: ${message}",
                                e, e.response.status.value)
                    }
                    NonRecoverableResponseCode.STATUS_INTERNAL_SERVER_ERROR.code -> {
                        val message = try {
                            val json = e.response.asJson().asDocumentRoot()
                            // The first entry named "errorMessage" wins. A missing entry or
                            // missing value gives "Undefined Server Error".
                            json["moreInformation"].asJsonArray().find {
                                it.asJsonObject()["name"].asString() == "errorMessage"
                            }?.asJsonObject()?.get("value")?.asString() ?: "Undefined Server Error"
                        } catch (e: JsonException) {
                            "Undefined Server Error"
                        }
                        throw VROpsClientException("Aria Operations client failed with status ${e.response.status.value}: $message",
                                e, e.response.status.value)
                    }
                    else -> {
                        // Only unlisted statuses carry the context in the message, because the
                        // listed ones have specific explanations.
                        throw VROpsClientException("$context (Got response status ${e.response.status.value} from server.)",
                                e, e.response.status.value)
                    }
                }
            }
            is ConnectTimeoutException -> {
                // All three timeout types share one message, so the cause exception is the only
                // way to tell them apart.
                throw VROpsClientException(TIMEOUT_MSG, e)
            }
            is SocketTimeoutException -> {
                throw VROpsClientException(TIMEOUT_MSG, e)
            }
            is HttpRequestTimeoutException -> {
                throw VROpsClientException(TIMEOUT_MSG, e)
            }
            is ConnectException -> {
                throw VROpsClientException("Unable to connect to Aria Operations. Check hostname and port.", e)
            }
            is UnknownHostException -> {
                throw VROpsClientException("Unable to connect to Aria Operations. Check hostname.", e)
            }
            is DecodeException -> {
                throw ServiceNowClientException("$context The Aria Operations response could not be parsed to JSON." +
                        " This is likely an intermittent error.", e)
            }
            else -> {
                // Unrecognised exceptions keep their original type so callers can still catch them
                // specifically.
                throw e
            }
        }
    }
}
