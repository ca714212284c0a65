// Stand-in for the monitoring platform SDK's AdapterConfig: the configuration of one adapter instance.
package com.integrien.alive.common.adapter3.config;

public class AdapterConfig {
    private final ResourceConfig adapterInstResource;

    public AdapterConfig(ResourceConfig adapterInstResource) {
        this.adapterInstResource = adapterInstResource;
    }

    public ResourceConfig getAdapterInstResource() { return adapterInstResource; }
}
