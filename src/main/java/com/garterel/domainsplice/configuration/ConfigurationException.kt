/*
 * Open base class for the configuration errors declared here, so callers can catch all of them
 * with one type.
 */
package com.garterel.domainsplice.configuration

open class ConfigurationException(message: String): Exception(message)
