// Stand-in for the monitoring platform SDK's ModuleType.
package com.vmware.tvs.vrealize.adapter.core.licensing;

public enum ModuleType {
    CONNECTOR
}
