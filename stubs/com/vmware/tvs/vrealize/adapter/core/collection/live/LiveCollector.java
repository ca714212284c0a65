// Stand-in for the monitoring platform SDK's LiveCollector: what the host calls in a collection cycle.
package com.vmware.tvs.vrealize.adapter.core.collection.live;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

public interface LiveCollector {
    ResourceCollection getCurrentMetrics(ResourceConfig adapterInstanceResource, ResourceCollection monitoredResources) throws CollectionException;
    ResourceCollection getEvents(ResourceConfig adapterInstanceResource, ResourceCollection monitoredResources) throws CollectionException;
    ResourceCollection getRelationships(ResourceConfig adapterInstanceResource, ResourceCollection monitoredResources) throws CollectionException;
    boolean shouldForceUpdateRelationships();
}
