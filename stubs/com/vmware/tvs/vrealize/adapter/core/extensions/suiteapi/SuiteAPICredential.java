// Stand-in for the monitoring platform SDK's SuiteAPICredential: the adapter's suite-api URL, user and
// password. They come from JVM system properties set by the host stand-in, with or without an adapter config:
//   suiteapi.url, suiteapi.user, suiteapi.password  (each "" when unset)
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import com.integrien.alive.common.adapter3.config.AdapterConfig;

public class SuiteAPICredential {
    private final String url;
    private final String username;
    private final String password;

    public SuiteAPICredential(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public static SuiteAPICredential getSuiteApiAdapterCredential(AdapterConfig adapterConfig) {
        return new SuiteAPICredential(System.getProperty("suiteapi.url", ""),
                System.getProperty("suiteapi.user", ""), System.getProperty("suiteapi.password", ""));
    }

    public String getUrl() { return url; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
