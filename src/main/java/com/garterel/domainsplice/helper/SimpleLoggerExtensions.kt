/*
 * Logs the message at warn level without the throwable, then at debug level with it; the top-level
 * form does nothing for a null logger.
 */
package com.garterel.domainsplice.helper

fun SimpleLogger.warnAndDebug(message : Any?, t : Throwable?) {
    this.warn(message)
    this.debug(message, t)
}

@JvmName("warnAndDebugTo")
fun warnAndDebug(logger: SimpleLogger?, message: Any?, t: Throwable?) = logger?.warnAndDebug(message, t)
