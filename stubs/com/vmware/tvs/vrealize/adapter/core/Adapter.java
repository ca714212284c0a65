// Stand-in for the monitoring platform SDK's Adapter base class: holds what the platform hands an adapter
// (logger factory, adapter config, adapter-instance resource, certificate map) and declares what adapters
// override. The host stand-in creates the adapter, calls init(...) and then the adapter's own methods.
package com.vmware.tvs.vrealize.adapter.core;

import com.integrien.alive.common.adapter3.CheckCertificateParam;
import com.integrien.alive.common.adapter3.CheckCertificateResult;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer;
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet;
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType;
import com.vmware.tvs.vrealize.adapter.core.test.Tester;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class Adapter {
    private final AdapterLoggerFactory adapterLoggerFactory = new AdapterLoggerFactory();
    private AdapterConfig adapterConfig;
    private Map<String, CertificateConfig> certificateMap = Map.of();

    public Adapter(String instanceName, Integer instanceId) {
    }

    /** Called by the host stand-in before anything else: the instance's config and the certificates the user accepted. */
    public void init(AdapterConfig adapterConfig, Map<String, CertificateConfig> certificateMap) {
        this.adapterConfig = adapterConfig;
        this.certificateMap = certificateMap;
    }

    public AdapterLoggerFactory getAdapterLoggerFactory() { return adapterLoggerFactory; }
    public AdapterConfig getAdapterConfig() { return adapterConfig; }
    public ResourceConfig getAdapterInstResource() { return adapterConfig.getAdapterInstResource(); }
    public Map<String, CertificateConfig> getCertificateMap() { return certificateMap; }

    /** Default check: nothing to offer for acceptance. */
    public CheckCertificateResult onCheckCertificate(CheckCertificateParam checkCertificateParam) {
        return new CheckCertificateResult();
    }

    /** The stand-in has nothing of its own to release. */
    public void onDiscard() {
    }

    public abstract Set<DLFSet> getAllowedDLFs();
    public abstract ModuleType getModule();
    public abstract Collection<String> getAllowableResourceKinds();
    public abstract Discoverer getDiscoverer(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResourceConfig);
    public abstract void configure(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResourceConfig);
    public abstract Tester getTester(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResourceConfig);
    public abstract LiveCollector getLiveDataCollector(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResourceConfig);
    public abstract HistoricalCollector getHistoricalDataCollector(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResourceConfig);
    public abstract boolean needRediscovery(ResourceConfig adapterInstanceResource, Collection<ResourceConfig> resourceConfigs);
    public abstract LicenseComputation getLicenseComputation();
    public abstract String getLicenseKey();
    public abstract String getSolutionName();
    public abstract String getAdapterDirectory();
    public abstract String getSolutionId();
    public abstract boolean getAutoDiscoveryEnabled(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResourceConfig);
}
