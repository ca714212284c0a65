// Stand-in for the monitoring platform SDK's DLFSet licence sets (declared only, never checked).
package com.vmware.tvs.vrealize.adapter.core.licensing;

public enum DLFSet {
    SINGLE_MANAGEMENT_PACK_v2, ADVANCED_v2, MODULE_CONNECTORS_v2
}
