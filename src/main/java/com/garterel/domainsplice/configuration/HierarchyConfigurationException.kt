package com.garterel.domainsplice.configuration

/**
 * Exception thrown during the hierarchy parsing process.
 */
class HierarchyConfigurationException(message: String): ConfigurationException("Invalid hierarchy configuration: $message")
