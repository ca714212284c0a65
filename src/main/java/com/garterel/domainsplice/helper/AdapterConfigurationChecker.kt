/*
 * Checks adapter settings before use and throws TestException with a readable message on the first
 * problem found. One function compares the scheme of each configured host with the ServiceNow SSL
 * mode. The other checks that the concurrency limits and retry counts are in range. Both only read
 * their inputs and return nothing.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.httpclients.SSLMode
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.test.TestException
import com.vmware.vrops.logging.AdapterLoggerFactory

fun checkAdapterConfigurationAgainstInstance(adapterInstance: ResourceConfig,
                                             adapterConfigurationDefinition: AdapterConfiguration,
                                             loggerFactory: AdapterLoggerFactory) {
    val identifierCredentialProperties = IdentifierCredentialProperties(loggerFactory, adapterInstance)
    // Each host field is checked on its own, so the first mismatched field stops the loop. A value
    // with neither prefix, such as "example.com", passes whatever the SSL mode.
    val hostParamsToCheck = listOf("sn_host", "sn_proxy_host", "vrops_ui_hostname")
    hostParamsToCheck.forEach { hostParam ->
        val rawHost = identifierCredentialProperties.getIdentifier(hostParam)

        if (rawHost.startsWith("http://") &&
            adapterConfigurationDefinition.serviceNowSSLConfig != SSLMode.NO_SSL) {
            throw TestException("Hostname '$hostParam' beginning with http:// was defined, but the SSL Configuration is set to " +
                    "${adapterConfigurationDefinition.serviceNowSSLConfig.label}.")
        } else if (rawHost.startsWith("https://") &&
            adapterConfigurationDefinition.serviceNowSSLConfig == SSLMode.NO_SSL) {
            throw TestException("Hostname '$hostParam' beginning with https:// was defined, but the SSL Configuration is set to " +
                    "${adapterConfigurationDefinition.serviceNowSSLConfig.label}.")
        }

    }
}

fun checkAdapterConfiguration(adapterConfigurationDefinition: AdapterConfiguration) {
    // Concurrency limits must be at least 1, while retry counts may be 0. So 0 retries means one
    // attempt and passes, but -1 fails.
    if (adapterConfigurationDefinition.maximumConcurrentServiceNowRequests < 1) {
        throw TestException("Maximum Concurrent ServiceNow Requests must be greater than 0.")
    }
    if (adapterConfigurationDefinition.maximumConcurrentVROpsRequests < 1) {
        throw TestException("Maximum Concurrent Aria Operations Requests must be greater than 0.")
    }
    if (adapterConfigurationDefinition.serviceNowMaxRetries < 0) {
        throw TestException("Maximum ServiceNow Retries must be greater than or equal to 0.")
    }
    if (adapterConfigurationDefinition.vROpsMaxRetries < 0) {
        throw TestException("Maximum Aria Operations Retries must be greater than or equal to 0.")
    }
}
