/*
 * Builds a ServiceNow client and an Aria Operations client from the adapter configuration, runs
 * the caller's code with both, and closes them afterwards. Each client gets its own
 * ConnectionConfiguration, so pool size, timeout and retry count are set separately per service.
 * The per-route limit in each falls back to that pool size. Because the use blocks are nested, the
 * operations client is closed first and the ServiceNow client second, even if the body throws.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.helper.makeLogger
import com.vmware.vrops.logging.AdapterLoggerFactory

object ClientController {
    /**
     * Nothing is returned, so the body must finish all its work with the clients inside the call,
     * because both are closed as soon as it returns.
     */
    internal fun withClients(loggerFactory: AdapterLoggerFactory?, adapterConfiguration: AdapterConfiguration, body: (snClient: ServiceNowClient, vROpsClient: VROpsClient) -> Unit) {
        val logger = loggerFactory.makeLogger(this.javaClass.name)
        logger.info("Creating ServiceNow Client")
        val serviceNowHost = adapterConfiguration.serviceNowHost
        val serviceNowUsername = adapterConfiguration.serviceNowUsername
        val serviceNowPassword = adapterConfiguration.serviceNowPassword
        val serviceNowSSLConfig = adapterConfiguration.serviceNowSSLConfig
        val serviceNowProxyInfo = adapterConfiguration.serviceNowProxyInfo
        val configuration =
            ConnectionConfiguration(maxConnections = adapterConfiguration.maximumConcurrentServiceNowRequests,
                requestTimeout = adapterConfiguration.serviceNowRequestTimeout,
                maxRetries = adapterConfiguration.serviceNowMaxRetries)
        val snClient = ServiceNowClient(
            loggerFactory,
            serviceNowHost,
            serviceNowUsername,
            serviceNowPassword,
            serviceNowSSLConfig,
            configuration,
            serviceNowProxyInfo)
        logger.info("Creating Aria Operations Client")

        val vROpsClient = VROpsClient(
            loggerFactory,
            urlToHost(adapterConfiguration.vROpsCredentials.url),
            adapterConfiguration.vROpsCredentials.username,
            adapterConfiguration.vROpsCredentials.password,
            connectionConfiguration = ConnectionConfiguration(maxConnections = adapterConfiguration.maximumConcurrentVROpsRequests, requestTimeout = adapterConfiguration.vROpsRequestTimeout, maxRetries = adapterConfiguration.vROpsMaxRetries)
        )
        snClient.use {
            vROpsClient.use {
                body(snClient, vROpsClient)
            }
        }
    }

    private fun urlToHost(url: String) = url.substringAfter("://").substringBefore("/").ifBlank { "localhost" }
}
