// Stand-in for the monitoring platform SDK's TestParam: the instance under a connection test.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.AdapterConfig;

public class TestParam {
    private final AdapterConfig adapterConfig;

    public TestParam(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public AdapterConfig getAdapterConfig() { return adapterConfig; }
}
