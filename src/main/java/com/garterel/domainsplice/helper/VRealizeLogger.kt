/*
 * Adapts the adapter framework's Logger to the SimpleLogger interface. Each call is forwarded to
 * the wrapped logger with the same level, message and throwable. Code written against SimpleLogger
 * can therefore log through the framework instead of standard output, and any handling of null
 * arguments is left to the wrapped logger.
 */
package com.garterel.domainsplice.helper

import com.integrien.alive.common.adapter3.Logger

class VRealizeLogger(private val logger: Logger) : SimpleLogger {
    override fun debug(message: Any?) = logger.debug(message)
    override fun debug(message: Any?, t: Throwable?) = logger.debug(message, t)
    override fun error(message: Any?) = logger.error(message)
    override fun error(message: Any?, t: Throwable?) = logger.error(message, t)
    override fun fatal(message: Any?) = logger.fatal(message)
    override fun fatal(message: Any?, t: Throwable?) = logger.fatal(message, t)
    override fun info(message: Any?) = logger.info(message)
    override fun info(message: Any?, t: Throwable?) = logger.info(message, t)
    override fun warn(message: Any?) = logger.warn(message)
    override fun warn(message: Any?, t: Throwable?) = logger.warn(message, t)
    override fun trace(message: Any?) = logger.trace(message)
    override fun trace(message: Any?, t: Throwable?) = logger.trace(message, t)
}
