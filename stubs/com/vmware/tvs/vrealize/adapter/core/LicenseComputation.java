// Stand-in for the monitoring platform SDK's LicenseComputation: only declared; the stand-in neither
// checks nor grants a licence.
package com.vmware.tvs.vrealize.adapter.core;

public abstract class LicenseComputation {
    public static class MetricSum extends LicenseComputation {
        public final String resourceKind;
        public final String metricKey;

        public MetricSum(String resourceKind, String metricKey) {
            this.resourceKind = resourceKind;
            this.metricKey = metricKey;
        }
    }
}
