// Stand-in for the monitoring platform SDK's Constants. Paths come from JVM system properties set by the host stand-in:
//   adapter.home     - folder holding the adapter directory (default: the current directory)
//   vcops.base.user  - the platform's user folder, holding conf/gemfire.properties (default: the current directory)
package com.vmware.tvs.vrealize.adapter.core.configuration;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Constants {
    public static final Path VCOPS_BASE_USER = Paths.get(System.getProperty("vcops.base.user", "")).toAbsolutePath();

    /** Ends in a separator. */
    public static String getAdapterHome() {
        return Paths.get(System.getProperty("adapter.home", "")).toAbsolutePath() + File.separator;
    }
}
