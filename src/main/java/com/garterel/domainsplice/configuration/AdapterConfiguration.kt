/*
 * Builds the adapter's settings from the identifiers and credentials of a vROps adapter instance.
 * fromVROps reads each raw value, uses a fallback when a value is absent, and cleans host values
 * through parseHost. It resolves the configuration file path against the work and sample
 * directories, and builds a ServiceNow proxy only when a proxy host is given. When no UI host name
 * is configured, the host comes from the locators entry of gemfire.properties. Only the first
 * locator is kept, and a trailing port is removed when the value is an IP address.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.DomainSpliceConstants
import com.garterel.domainsplice.DomainSplicePaths
import com.garterel.domainsplice.httpclients.ProxyInfo
import com.garterel.domainsplice.httpclients.SSLMode
import com.garterel.domainsplice.httpclients.noProxy
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.config.AdapterConfig
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPICredential
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URI
import java.nio.file.Path
import org.apache.commons.configuration.ConfigurationException
import org.apache.commons.configuration.PropertiesConfiguration

/**
 * Timeouts hold the configured figure times 1000, so the default 20_000 equals a configured 20.
 * The UI host name default is evaluated on every construction that omits it, and each such
 * evaluation reads gemfire.properties from disk.
 */
data class AdapterConfiguration(val configFilePath: String,
                                val serviceNowHost: String,
                                val serviceNowUsername: String,
                                val serviceNowPassword: String,
                                val vROpsCredentials: SuiteAPICredential,
                                val maximumConcurrentVROpsRequests: Int = 10,
                                val maximumConcurrentServiceNowRequests: Int = 10,
                                val uploadDashboards: Boolean = false,
                                val uploadReports: Boolean = false,
                                val initialAlertSyncPeriod: Int = 24,
                                val serviceNowSSLConfig: SSLMode = SSLMode.VERIFY,
                                val serviceNowProxyInfo: ProxyInfo = noProxy,
                                val serviceNowRequestTimeout: Long = 20_000,
                                val vROpsRequestTimeout: Long = 20_000,
                                val vROpsMaxRetries: Int = 2,
                                val serviceNowMaxRetries: Int = 2,
                                val vROpsUiHostname: String = getGemfireLocatorHostName()) {

    companion object {

        fun fromVROps(loggerFactory: AdapterLoggerFactory,
                      adapterInstance: ResourceConfig?,
                      adapterConfig: AdapterConfig?): AdapterConfiguration {

            // Every identifier and credential below is read through this one wrapper. Most string
            // lookups fall back to an empty string or a fixed label, so the later steps work on
            // non-null text.
            val identifierCredentialProperties = IdentifierCredentialProperties(loggerFactory, adapterInstance)

            val proxyUsername: String = identifierCredentialProperties.getCredential("proxy_username") ?: ""
            val proxyPassword: String = identifierCredentialProperties.getCredential("proxy_password") ?: ""
            val proxyHostRaw: String = identifierCredentialProperties.getIdentifier("sn_proxy_host") ?: ""
            // The port falls back to DEFAULT_SSL_PORT when it is not set. It only matters when a
            // proxy host is present.
            val serviceNowProxyPort = identifierCredentialProperties.getIntIdentifier("sn_proxy_port") ?: DomainSpliceConstants.DEFAULT_SSL_PORT
            val proxySSLConfig = identifierCredentialProperties.getIdentifier("sn_proxy_ssl_config") ?: "No SSL"
            val vropsUiHostnameRaw = identifierCredentialProperties.getIdentifier("vrops_ui_hostname") ?: ""

            // The proxy SSL label is parsed even when no proxy ends up being used.
            val serviceNowProxySSLConfig = SSLMode.labelOf(proxySSLConfig)
            val serviceNowProxyHost = parseHost(proxyHostRaw)
            val uiHostname = parseHost(vropsUiHostnameRaw)
            val configFileLocation = instantiateConfigFileLocation(identifierCredentialProperties)
            val serviceNowHost = parseHost(identifierCredentialProperties.getIdentifier("sn_host") ?: "")
            val serviceNowUsername: String = identifierCredentialProperties.getCredential("sn_username") ?: ""
            val serviceNowPassword: String = identifierCredentialProperties.getCredential("sn_password") ?: ""
            val vropsCredentials = SuiteAPICredential.getSuiteApiAdapterCredential(adapterConfig)

            val maximumConcurrentVROpsRequests = identifierCredentialProperties.getIntIdentifier("maximum_concurrent_vrops_requests")
            val maximumConcurrentServiceNowRequests = identifierCredentialProperties.getIntIdentifier("maximum_concurrent_servicenow_requests")
            val vROpsMaxRetries = identifierCredentialProperties.getIntIdentifier("vr_max_retries") ?: 2;
            val serviceNowMaxRetries = identifierCredentialProperties.getIntIdentifier("sn_max_retries") ?: 2;
            val uploadDashboards = identifierCredentialProperties.getBooleanIdentifier("upload_dashboards") ?: false;
            val uploadReports = identifierCredentialProperties.getBooleanIdentifier("upload_reports") ?: false;
            // The two-argument lookup supplies 20 when the value is unset, and multiplying by 1000
            // turns 20 into 20000. The Int product is widened to Long only after the
            // multiplication.
            val serviceNowRequestTimeout = (identifierCredentialProperties.getIntIdentifier("sn_request_timeout", 20) * 1000).toLong()
            val vROpsRequestTimeout = (identifierCredentialProperties.getIntIdentifier("vr_request_timeout", 20) * 1000).toLong()
            val initialAlertSyncPeriod = identifierCredentialProperties.getIntIdentifier("alert_sync_period") ?: 24;

            val serviceNowSSLConfig = SSLMode.labelOf(identifierCredentialProperties.getIdentifier("sn_ssl_config") ?: "Verify")
            val serviceNowProxyInfo = if (serviceNowProxyHost.isBlank()) {
                noProxy
            } else {
                ProxyInfo(useProxy = true,
                        proxyAddress = serviceNowProxyHost,
                        proxyPort = serviceNowProxyPort,
                        username = proxyUsername,
                        password = proxyPassword,
                        mode = serviceNowProxySSLConfig)
            }
            // A configured UI host always wins. Otherwise the gemfire lookup is used, and that
            // lookup can itself yield an empty string.
            val vROpsUiHostname = if (uiHostname.isBlank()) {
                getGemfireLocatorHostName()
            } else {
                uiHostname
            }

            // The arguments are positional, so their order must keep matching the constructor's
            // parameter order.
            return AdapterConfiguration(
                    configFileLocation,
                    serviceNowHost,
                    serviceNowUsername,
                    serviceNowPassword,
                    vropsCredentials,
                    maximumConcurrentVROpsRequests,
                    maximumConcurrentServiceNowRequests,
                    uploadDashboards,
                    uploadReports,
                    initialAlertSyncPeriod,
                    serviceNowSSLConfig,
                    serviceNowProxyInfo,
                    serviceNowRequestTimeout,
                    vROpsRequestTimeout,
                    vROpsMaxRetries,
                    serviceNowMaxRetries,
                    vROpsUiHostname
            )
        }

        // Remove scheme, trailing / and port
        // does not yet support IPv6 addresses without using a pre-defined port
        private fun parseHost(hostValue: String): String {
            var strippedHost = hostValue
            // if host has a URL scheme, remove the url scheme
            if (hostValue.startsWith("https://") || hostValue.startsWith("http://")) {

                // eg "https://hostname.domain.com:8080/rest/api" -> "hostname.domain.com:8080/rest/api"
                strippedHost = hostValue.substringAfter("://")

                // eg "hostname.domain.com:8080/" -> "hostname.domain.com:8080"
                strippedHost = if (strippedHost.endsWith("/")) strippedHost.dropLast(1) else strippedHost
            }

            // handle ugly case here where port still occurs
            val regex = Regex("^.*:[0-9]{1,5}\$")
            // The pattern needs one to five digits after a colon at the very end of the string.
            // "host.example.com:8080" matches, but "host.example.com:8080/rest/api" ends in
            // letters and keeps both its port and its path.
            if (regex.matches(strippedHost)) {
                // eg "hostname.domain.com:8080" -> "hostname.domain.com"
                return strippedHost.substringBeforeLast(":")
            }
            return strippedHost
        }

        private fun instantiateConfigFileLocation(identifierCredentialProperties: IdentifierCredentialProperties): String {
            // A missing identifier returns "" at once, before any file checks. A present value is
            // trimmed before it is used in a path.
            val configFileLocation = identifierCredentialProperties.getIdentifier("configuration_file")?.trim() ?: return ""
            // Both candidate paths are built by plain string concatenation, so the separator must
            // already be part of the directory constants.
            val workPath = DomainSplicePaths.WORK_PATH + configFileLocation
            val confPath = DomainSplicePaths.SAMPLE_CONFIG_PATH + configFileLocation

            //In the event that an absolute path was provided, we will use config file location in it's entirety and not attempt to manipulate it further
            return if (File(configFileLocation).isAbsolute) {
                configFileLocation; //User provided absolute path directly to the config
            } else if (File(workPath).exists()) {
                workPath; //we found it in the work directory, easy
            } else if (File(confPath).exists()) {
                confPath;
            } else {
                // When the file is in neither directory, the work-directory path is still
                // returned, so the caller can receive a path that does not exist.
                workPath; //fall back to the work directory
            }
        }

        /**
         * Get the vrops-ui host name from the gemfire locators property
         */
        private fun getGemfireLocatorHostName(): String {
            // Only these two exceptions become an empty host name. Any other failure propagates to
            // fromVROps or to the constructor default.
            return try {
                val path = Constants.VCOPS_BASE_USER.resolve("conf").resolve("gemfire.properties")
                val gemfireProps = loadProperties(path)
                var hostname: String? = gemfireProps.getString("locators")
                if (hostname!!.contains(",")) {
                    hostname = hostname.split(",")[0]
                }
                if (ipv6WithPort(hostname) || ipv4WithPort(hostname)) {
                    hostname = hostname.substring(0, hostname.lastIndexOf(":"))
                }
                hostname
            } catch (e: ConfigurationException) {
                ""
            } catch (e: MalformedURLException) {
                ""
            }
        }

        /**
         * "[fe80::1]:1234" passes and is cut to "[fe80::1]". A bare "fe80::1" has no "]:" and is
         * left unchanged.
         */
        private fun ipv6WithPort(hostname: String) = isIpv6(hostname) && hostname.contains("]:")

        private fun isIpv6(hostname: String) = isIpVersion(hostname, Inet6Address::class.java) || isIpVersion("https://" + hostname, Inet6Address::class.java)

        private fun isIpv4(hostname: String) = isIpVersion(hostname, Inet4Address::class.java) || isIpVersion("https://" + hostname, Inet4Address::class.java)

        private fun isIpVersion(hostname: String, ipVersion: Class<*>): Boolean {
            return try {
                val uri = URI(hostname)
                // getByName resolves names as well as literals, so a host name that resolves to
                // the requested address family also counts.
                val address = InetAddress.getByName(uri.host)
                ipVersion.isInstance(address)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * An IPv4 literal contains no colons of its own, so any colon here marks a port.
         */
        private fun ipv4WithPort(hostname: String) = isIpv4(hostname) && hostname.contains(":")

        @Throws(ConfigurationException::class, MalformedURLException::class)
        private fun loadProperties(path: Path): PropertiesConfiguration {
            // The path is passed as a URL; a load or conversion failure surfaces as one of the
            // declared exceptions, which the caller turns into "".
            return PropertiesConfiguration(path.toUri().toURL())
        }
    }
}
