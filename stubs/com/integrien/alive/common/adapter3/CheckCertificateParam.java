// Stand-in for the monitoring platform SDK's CheckCertificateParam: the instance whose certificates are checked.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.AdapterConfig;

public class CheckCertificateParam {
    private final AdapterConfig adapterConfig;

    public CheckCertificateParam(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public AdapterConfig getAdapterConfig() { return adapterConfig; }
}
