// Stand-in for the monitoring platform SDK's logger factory: hands out Loggers that print to stderr.
package com.vmware.vrops.logging;

import com.integrien.alive.common.adapter3.Logger;

public class AdapterLoggerFactory {
    public Logger getLogger(String name) {
        return new Logger(name);
    }

    public Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getName());
    }
}
