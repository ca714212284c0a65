// Stand-in for the monitoring platform SDK's IdentifierCredentialProperties: reads the identifiers and
// credentials of a ResourceConfig (none when it is null); an absent or blank number or flag gives null.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import java.util.Map;

public class IdentifierCredentialProperties {
    private final Map<String, String> identifiers;
    private final Map<String, String> credentials;

    public IdentifierCredentialProperties(AdapterLoggerFactory loggerFactory, ResourceConfig resource) {
        identifiers = resource == null ? Map.of() : resource.getResourceIdentifiers();
        credentials = resource == null ? Map.of() : resource.getCredentials();
    }

    public String getIdentifier(String key) {
        return identifiers.get(key);
    }

    public String getCredential(String key) {
        return credentials.get(key);
    }

    public Integer getIntIdentifier(String key) {
        String value = getIdentifier(key);
        return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
    }

    public int getIntIdentifier(String key, int defaultValue) {
        Integer value = getIntIdentifier(key);
        return value == null ? defaultValue : value;
    }

    public Boolean getBooleanIdentifier(String key) {
        String value = getIdentifier(key);
        return value == null || value.isBlank() ? null : Boolean.valueOf(value.trim());
    }
}
