// Stand-in for the monitoring platform SDK's ResourceCollection: the resources handed in and out of a cycle.
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResourceCollection {
    private final List<ResourceConfig> resources = new ArrayList<>();

    public List<ResourceConfig> getResources() { return resources; }

    public void addAll(Collection<ResourceConfig> more) {
        resources.addAll(more);
    }
}
