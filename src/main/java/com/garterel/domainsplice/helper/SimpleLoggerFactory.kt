@file:JvmName("SimpleLoggerKt")

package com.garterel.domainsplice.helper

import com.vmware.vrops.logging.AdapterLoggerFactory

/**
 * Wraps the vROps adapter logger, or falls back to standard output when no factory is given.
 */
fun AdapterLoggerFactory?.makeLogger(name: String): SimpleLogger {
    // A null factory yields the shared StdOutLogger, so callers still get logging.
    return this?.let { factory -> VRealizeLogger(factory.getLogger(name)) } ?: StdOutLogger
}

@JvmName("makeLoggerFor")
fun makeLogger(loggerFactory: AdapterLoggerFactory?, name: String) = loggerFactory.makeLogger(name)
