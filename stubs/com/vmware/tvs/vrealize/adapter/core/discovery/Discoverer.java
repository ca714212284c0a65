// Stand-in for the monitoring platform SDK's Discoverer.
package com.vmware.tvs.vrealize.adapter.core.discovery;

import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

public interface Discoverer {
    ResourceCollection getResources(DiscoveryParam discoveryParam);
}
