/*
 * Connects the ServiceNow management pack to the adapter framework. It declares license sets, the
 * module type, resource kinds, the license metric and identifiers, and creates the discoverer,
 * tester and live collector. configure stores the instance resource and builds the
 * AdapterConfiguration and ConfigurationManager that the live collector is given, so configure
 * must run before getLiveDataCollector. getTester calls configure itself. Certificate checks and
 * discard go through helpers before the base class handles them.
 */
package com.garterel.domainsplice

import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.configuration.ConfigurationManager
import com.garterel.domainsplice.helper.AdapterInstanceManager
import com.garterel.domainsplice.helper.CertificateImporter
import com.integrien.alive.common.adapter3.CheckCertificateParam
import com.integrien.alive.common.adapter3.CheckCertificateResult
import com.integrien.alive.common.adapter3.ResourceStatus
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.Adapter
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType
import com.vmware.tvs.vrealize.adapter.core.test.Tester

class ServiceNowAdapter constructor(instanceName: String?, instanceId: Int?) : Adapter(instanceName, instanceId) {

    /**
     * The no-argument constructor delegates with a null instance name and id.
     */
    constructor() : this(null, null)

    /**
     * Both lateinit fields are set only in configure, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapterConfigurationDefinition: AdapterConfiguration
    private lateinit var configurationManager: ConfigurationManager

    private var adapterInstance : ResourceConfig? = null
    private var collectionCounter : Int = 0

    /**
     * Any of these three license sets is accepted.
     */
    override fun getAllowedDLFs() : Set<DLFSet> = setOf(
        DLFSet.SINGLE_MANAGEMENT_PACK_v2,
        DLFSet.ADVANCED_v2,
        DLFSet.MODULE_CONNECTORS_v2
    )

    override fun getModule(): ModuleType {
        return ModuleType.CONNECTOR
    }

    /**
     * The second kind is the resource kind whose metric getLicenseComputation sums.
     */
    override fun getAllowableResourceKinds(): Collection<String> {
        return mutableListOf(
            "servicenow_adapter_instance",
            "servicenow_licensing"
        )
    }

    override fun getDiscoverer(
        resourceStatus: ResourceStatus?,
        adapterInstanceResourceConfig: ResourceConfig?
    ): DomainSpliceDiscoverer {
        // Both parameters are ignored, and the discoverer gets only the logger factory.
        return DomainSpliceDiscoverer(adapterLoggerFactory)
    }

    override fun configure(
        resourceStatus: ResourceStatus?,
        adapterInstanceResourceConfig: ResourceConfig?
    ) {
        adapterInstance = adapterInstanceResourceConfig
        // Unlike DomainSpliceTester, this passes the framework's adapterConfig as well as the
        // instance resource.
        adapterConfigurationDefinition = AdapterConfiguration.fromVROps(adapterLoggerFactory, adapterInstanceResourceConfig, adapterConfig)
        configurationManager = ConfigurationManager(adapterLoggerFactory, adapterConfigurationDefinition)
    }

    override fun getTester(
        resourceStatus: ResourceStatus?,
        adapterInstanceResourceConfig: ResourceConfig
    ): Tester {
        // Calling configure here means the fields are set even if no earlier configure call
        // happened, and any values from an earlier call are replaced.
        configure(resourceStatus, adapterInstanceResourceConfig)
        return DomainSpliceTester(adapterLoggerFactory)
    }

    override fun getLiveDataCollector(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?): DomainSpliceCollector {
        // This depends on configure having run, because both lateinit fields are read here.
        return DomainSpliceCollector(adapterLoggerFactory, adapterConfigurationDefinition, configurationManager)
    }

    override fun getHistoricalDataCollector(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?): HistoricalCollector? {
        // Returning null means no historical collector is provided.
        return null
    }

    override fun needRediscovery(
        adapterInstanceResource: ResourceConfig?,
        resourceConfigs: MutableCollection<ResourceConfig>?
    ): Boolean {
        // Rediscovery is never requested, whatever resources are passed.
        return false
    }

    override fun getLicenseComputation(): LicenseComputation {
        // The license amount is the sum of the summary|cmdb_resources_synchronized metric over
        // servicenow_licensing resources.
        return LicenseComputation.MetricSum("servicenow_licensing", "summary|cmdb_resources_synchronized")
    }

    override fun getLicenseKey(): String {
        return "BM-VREALIZE-SERVICENOW"
    }

    override fun getSolutionName() : String {
        return "VMware Aria Operations Management Pack for ServiceNow"
    }

    override fun getAdapterDirectory(): String {
        return "servicenow_adapter3"
    }

    override fun getSolutionId(): String {
        return "SERVICENOW_ADAPTER"
    }

    override fun getAutoDiscoveryEnabled(resourceStatus: ResourceStatus?, adapterInstanceResourceConfig: ResourceConfig?): Boolean {
        return false
    }

    override fun onCheckCertificate(checkCertificateParam: CheckCertificateParam): CheckCertificateResult {
        // Import the certificates if needed, otherwise fall back to the default certificate check.

        // The configuration is built from the param's adapter instance, not the one set during configure()
        val configFileDefinition = AdapterConfiguration.fromVROps(adapterLoggerFactory, checkCertificateParam.adapterConfig.adapterInstResource, adapterConfig)

        // getCertificateMap comes from the base Adapter class.
        val certificateMap = getCertificateMap()
        val certificateImporter = CertificateImporter(adapterLoggerFactory, configFileDefinition, certificateMap)
        // A null result from importIfNeeded means nothing was imported, so the base class's
        // default check decides.
        return certificateImporter.importIfNeeded(checkCertificateParam) ?: super.onCheckCertificate(checkCertificateParam)
    }

    override fun onDiscard() {
        //Remove this instance if it is the primary one.
        AdapterInstanceManager.removeIfPrimary(adapterInstResource)
        // The primary-instance cleanup runs before the base class's discard handling.
        super.onDiscard()
    }
}
