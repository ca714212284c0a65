/*
 * Builds a certificate check for the ServiceNow host when the SSL mode is VERIFY. It makes one
 * TargetSpecificCertificate from the configured host and the default SSL port. That certificate is
 * handed to CertificateChecker together with the platform truststore paths and the given
 * certificate map. It returns null when there is no request, verification is off, or the target
 * could not be built.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.DomainSpliceConstants
import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.httpclients.SSLMode
import com.garterel.vropscertificatechecker.CertificateChecker
import com.garterel.vropscertificatechecker.TargetSpecificCertificate
import com.garterel.vropscertificatechecker.TrustStoreMetadata
import com.integrien.alive.common.adapter3.CheckCertificateParam
import com.integrien.alive.common.adapter3.CheckCertificateResult
import com.integrien.alive.common.adapter3.Logger
import com.integrien.alive.common.adapter3.config.CertificateConfig
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.net.InetSocketAddress
import java.nio.file.Paths

class CertificateImporter(private val loggerFactory: AdapterLoggerFactory,
                          private val adapterConfigurationDefinition: AdapterConfiguration,
                          private val certificateMap: Map<String, CertificateConfig>) {
    private val logger: Logger = loggerFactory.getLogger(CertificateImporter::class.java.name)

    /**
     * Checks the ServiceNow host's certificate against the platform's truststore
     * when the SSL configuration requires verification; otherwise returns null.
     */
    fun importIfNeeded(checkCertificateParam: CheckCertificateParam?): CheckCertificateResult? {
        // A null result here means no certificate handling is needed. For example, NO_SSL with any
        // request returns null at once.
        if (checkCertificateParam == null || adapterConfigurationDefinition.serviceNowSSLConfig != SSLMode.VERIFY) {
            return null
        }

        // A set is used so that targets with the same thumbprint are not scheduled twice.
        val targetSpecificCertificates = mutableSetOf<TargetSpecificCertificate>()

        val hostname = adapterConfigurationDefinition.serviceNowHost
        val port = DomainSpliceConstants.DEFAULT_SSL_PORT

        // A failure to build the target is only logged. The empty set then leads to the null
        // return below.
        try {
            val targetSpecificCertificate = makeTargetSpecificCertificate(hostname, port)
            val wasAdded = targetSpecificCertificates.add(targetSpecificCertificate)
            if (wasAdded) {
                logger.debug("Planning to add ${targetSpecificCertificate} to the platform's certificate truststore")
            } else {
                logger.debug("A certificate matching thumbprint of ${targetSpecificCertificate} was already scheduled to be added to the platform's certificate truststore")
            }
        } catch (e: Exception) {
            logger.warn("Encountered an exception when attempting to create TargetSpecificCertificate with message: ${e.message}",e)
        }

        if (targetSpecificCertificates.isEmpty()) {
            logger.warn("Unable to successfully obtain any expected certificates that could be added to the platform's truststore")
            return null
        } else {
            // The truststore and its password file are located under the directory named by the
            // VCOPS_DATA_VCOPS system property, in user/conf/ssl.
            val vcopsDataVcops = System.getProperty("VCOPS_DATA_VCOPS")
            val sslPath = Paths.get(vcopsDataVcops, "user", "conf", "ssl")
            val trustStorePath = sslPath.resolve("tcserver.truststore")
            val trustStorePasswordPropertiesPath = sslPath.resolve("storePass.properties")

            val trustStoreMetadata = TrustStoreMetadata(trustStorePath, trustStorePasswordPropertiesPath)
            val certificateChecker = CertificateChecker(targetSpecificCertificates, trustStoreMetadata, loggerFactory)
            return certificateChecker.check(checkCertificateParam.adapterConfig, certificateMap)
        }
    }

    private fun makeTargetSpecificCertificate(hostname: String, port: Int): TargetSpecificCertificate {
        val targetAlias = makeAlias(hostname)
        // The address is left unresolved, so no DNS lookup happens while building the target.
        val socketAddress = InetSocketAddress.createUnresolved(hostname, port)
        val targetName = "$hostname:$port"
        return TargetSpecificCertificate(socketAddress, targetAlias, targetName)
    }

    /**
     * Builds a truststore alias from a host name. The host is lowercased and every
     * non-alphanumeric character becomes '-', then "bm-" is prefixed and the hash is appended. For
     * example, "Acme.service-now.com" becomes "bm-acme-service-now-com-" followed by its hash.
     */
    private fun makeAlias(string: String): String {
        // The hash is taken from the original string before lowercasing, so names that differ only
        // in case get different aliases. A negative hash gives a double dash, as in "-com--123".
        val hash = string.hashCode()
        val lowercaseMaskedString = string.toLowerCase()
                .map { char ->
                    if (char.isLetterOrDigit()) {
                        char
                    } else {
                        '-'
                    }
                }
                .joinToString(separator = "")
        return "bm-$lowercaseMaskedString-$hash"
    }
}
