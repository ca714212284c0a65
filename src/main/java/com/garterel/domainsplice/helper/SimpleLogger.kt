package com.garterel.domainsplice.helper

/**
 * Logging interface for the helpers, so they run with or without a vROps logger factory;
 * makeLogger picks the implementation. Every level has a plain variant and one taking a throwable.
 * Messages are Any?, so callers can pass objects or null without converting them first.
 */
interface SimpleLogger {
    /**
     * Logs a message object with the FINE level of verbosity.
     *
     * @param message the message object to log.
     */
    fun debug(message : Any?)

    /**
     * Logs a message object and throwable with the FINE level of verbosity.
     *
     * @param message the message object to log.
     * @param t       the throwable to log.
     */
    fun debug(message : Any?, t: Throwable?)

    /**
     * Logs a message object with the ERROR level of verbosity.
     *
     * @param message the message object to log.
     */
    fun error(message : Any?)

    /**
     * Logs a message object and throwable with the ERROR level of verbosity.
     *
     * @param message the message object to log.
     * @param t       the throwable to log.
     */
    fun error(message : Any?, t: Throwable?)

    /**
     * Logs a message object with the FATAL level of verbosity.
     *
     * @param message the message object to log.
     */
    fun fatal(message : Any?)

    /**
     * Logs a message object and throwable with the FATAL level of verbosity.
     *
     * @param message the message object to log.
     * @param t       the throwable to log.
     */
    fun fatal(message : Any?, t: Throwable?)

    /**
     * Logs a message object with the INFO level of verbosity.
     *
     * @param message the message object to log.
     */
    fun info(message : Any?)

    /**
     * Logs a message object and throwable with the INFO level of verbosity.
     *
     * @param message the message object to log.
     * @param t       the throwable to log.
     */
    fun info(message : Any?, t: Throwable?)

    /**
     * Logs a message object with the WARN level of verbosity.
     *
     * @param message the message object to log.
     */
    fun warn(message : Any?)

    /**
     * Logs a message object and throwable with the WARN level of verbosity.
     *
     * @param message the message object to log.
     * @param t       the throwable to log.
     */
    fun warn(message : Any?, t: Throwable?)

    /**
     * Logs a message object with the TRACE level of verbosity.
     *
     * @param message the message object to log.
     */
    fun trace(message: Any?)

    /**
     * Logs a message object and throwable with the TRACE level of verbosity.
     *
     * @param message the message object to log.
     * @param t       the throwable to log.
     */
    fun trace(message: Any?, t: Throwable?)
}
