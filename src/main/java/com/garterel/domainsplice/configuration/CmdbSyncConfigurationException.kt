/*
 * Configuration error for the CMDB sync section, with a fixed message prefix.
 */
package com.garterel.domainsplice.configuration

class CmdbSyncConfigurationException(message: String): ConfigurationException("Invalid CMDB Sync Configuration: $message")
