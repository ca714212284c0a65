// Stand-in for the monitoring platform SDK's Logger: prints "LEVEL name: message" to stderr;
// debug and trace only when the system property adapter.debug is "true".
package com.integrien.alive.common.adapter3;

public class Logger {
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    private void log(String level, Object message, Throwable t) {
        if ((level.equals("DEBUG") || level.equals("TRACE")) && !Boolean.getBoolean("adapter.debug")) {
            return;
        }
        System.err.println(level + " " + name + ": " + message);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public void trace(Object message) { log("TRACE", message, null); }
    public void trace(Object message, Throwable t) { log("TRACE", message, t); }
    public void debug(Object message) { log("DEBUG", message, null); }
    public void debug(Object message, Throwable t) { log("DEBUG", message, t); }
    public void info(Object message) { log("INFO", message, null); }
    public void info(Object message, Throwable t) { log("INFO", message, t); }
    public void warn(Object message) { log("WARN", message, null); }
    public void warn(Object message, Throwable t) { log("WARN", message, t); }
    public void error(Object message) { log("ERROR", message, null); }
    public void error(Object message, Throwable t) { log("ERROR", message, t); }
    public void fatal(Object message) { log("FATAL", message, null); }
    public void fatal(Object message, Throwable t) { log("FATAL", message, t); }
}
