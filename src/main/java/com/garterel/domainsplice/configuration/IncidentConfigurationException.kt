package com.garterel.domainsplice.configuration

/**
 * Exception thrown for an invalid incident configuration
 */
class IncidentConfigurationException(message: String) : Exception(message)
