/*
 * Shared HTTP plumbing for the service clients: URL pieces, JSON reading of a response, a
 * semaphore throttle, a retry loop and a factory for a Ktor client on the Apache engine. The URL
 * helpers build a base address from protocol, host and port. createClient fixes timeouts, pool
 * size, SSL handling and proxy once per client. throttleCall and callWithRetries compose, and
 * running the retry loop inside throttleCall keeps one permit across every attempt.
 */
package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.helper.warnAndDebug
import io.ktor.client.HttpClient
import io.ktor.client.engine.apache.Apache
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.ResponseException
import io.ktor.client.features.json.JacksonSerializer
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.apache.http.HttpHost
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.ssl.SSLContextBuilder

/**
 * Shown on timeouts; suggests shrinking the initial sync period to lighten the first collection.
 */
private const val TIMEOUT_MSG =
    "A timeout occurred in the ServiceNow client. If this is the initial collection, reduce the 'Initial Alert Sync Period' in the advanced configuration."

/**
 * Only NO_SSL yields plain http; every other mode, NO_VERIFY included, yields https.
 */
fun getHttpProtocol(sslMode: SSLMode) = if (sslMode == SSLMode.NO_SSL) "http" else "https"

/**
 * A negative port gives an empty string, so the URL keeps the scheme's default port; 8443 gives
 * ":8443", and 0 still gives ":0".
 */
fun getPort(port: Int) = if (port < 0) "" else ":$port"

fun joinPathToBaseUrl(baseUrl: String, path: String) = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

/**
 * As an extension the function would compile to the same JVM signature, two Strings, as the
 * top-level one above, so it needs its own JVM name.
 */
@JvmName("joinPathToUrl")
fun String.joinPathToBaseUrl(path: String) = joinPathToBaseUrl(this, path)

suspend fun HttpResponse.asJson(): ObjectNode = jsonObject(readText())

/**
 * Holds one permit of [throttler] for the whole of [block], retries included.
 */
suspend fun <T> throttleCall(throttler: Semaphore, block: suspend () -> T): T = throttler.withPermit { block() }

/**
 * Runs [block], retrying it at most [maxRetries] times. Statuses in [NonRecoverableResponseCode] and cancellation
 * (but not a request timeout) are rethrown at once; after the last attempt the last exception is rethrown.
 */
suspend fun <T> callWithRetries(maxRetries: Int, logger: SimpleLogger, block: suspend () -> T): T {
    // Counts failed attempts, so maxRetries 2 allows three calls of block in all.
    var attempt = 0
    while (true) {
        try {
            return block()
        } catch (e: Exception) {
            val nonRecoverable = e is ResponseException &&
                    NonRecoverableResponseCode.values().any { it.code == e.response.status.value }
            // attempt++ is reached only when the status is recoverable. With maxRetries 2 the
            // failures see attempt 0, 1 and 2, and the third throws since 2 >= 2. In Ktor a
            // request timeout is itself a CancellationException, hence the exclusion so that it is
            // retried.
            if (nonRecoverable || attempt++ >= maxRetries || (e is CancellationException && e !is HttpRequestTimeoutException)) throw e
            // attempt is already incremented here, so with maxRetries 2 the first failure logs
            // "attempt 1 of 3".
            logger.warnAndDebug("Request failed (attempt $attempt of ${maxRetries + 1}), retrying: ${e.message}", e)
        }
    }
}

/**
 * Builds the Apache-engine client. Non-2xx responses throw [ResponseException] (the default expectSuccess).
 */
fun createClient(logger: SimpleLogger, sslMode: SSLMode, connectionConfiguration: ConnectionConfiguration, proxyInfo: ProxyInfo) =
    HttpClient(Apache) {
        logger.debug("Creating HTTP client: SSL mode '${sslMode.label}', proxy ${proxyInfo.useProxy}")
        install(JsonFeature) { serializer = JacksonSerializer() }
        // One configured value, in milliseconds, bounds the whole request, the connect and each
        // socket wait alike.
        install(HttpTimeout) {
            requestTimeoutMillis = connectionConfiguration.requestTimeout
            connectTimeoutMillis = connectionConfiguration.requestTimeout
            socketTimeoutMillis = connectionConfiguration.requestTimeout
        }
        engine {
            if (sslMode == SSLMode.NO_VERIFY) sslContext = SSLContextBuilder().loadTrustMaterial { _, _ -> true }.build()
            customizeClient {
                // Pool limits for the whole client and per route, set on the Apache client
                // builder.
                setMaxConnTotal(connectionConfiguration.maxConnections)
                setMaxConnPerRoute(connectionConfiguration.maxConnectionPerRoute)
                if (sslMode == SSLMode.NO_VERIFY) setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                if (proxyInfo.useProxy) {
                    // The proxy's scheme follows the proxy's own mode, not sslMode.
                    setProxy(HttpHost(proxyInfo.proxyAddress, proxyInfo.proxyPort, getHttpProtocol(proxyInfo.mode)))
                    // Credentials are set only for a non-empty username and are scoped to the
                    // proxy's host and port.
                    if (proxyInfo.username.isNotEmpty()) setDefaultCredentialsProvider(BasicCredentialsProvider().apply {
                        setCredentials(AuthScope(proxyInfo.proxyAddress, proxyInfo.proxyPort),
                            UsernamePasswordCredentials(proxyInfo.username, proxyInfo.password))
                    })
                }
            }
        }
    }
