/*
 * A ConfigurationException subtype that passes its message straight to the parent constructor.
 */
package com.garterel.domainsplice.configuration

class AclConfigurationException(message: String) : ConfigurationException(message)
