// Stand-in for the monitoring platform SDK's ResourceConfig: one resource (here the adapter instance)
// with its id, identifiers and credentials, as the host stand-in builds it.
package com.integrien.alive.common.adapter3.config;

import java.util.Map;

public class ResourceConfig {
    private final long resourceId;
    private final Map<String, String> resourceIdentifiers;
    private final Map<String, String> credentials;

    public ResourceConfig(long resourceId, Map<String, String> resourceIdentifiers, Map<String, String> credentials) {
        this.resourceId = resourceId;
        this.resourceIdentifiers = resourceIdentifiers;
        this.credentials = credentials;
    }

    public long getResourceId() { return resourceId; }
    public Map<String, String> getResourceIdentifiers() { return resourceIdentifiers; }
    public Map<String, String> getCredentials() { return credentials; }
}
