package com.garterel.domainsplice.configuration

/**
 * Exception thrown during the group parsing process.
 */
class GroupDefinitionException(groupConfiguration: GroupConfiguration, message: String): ConfigurationException("Invalid configuration for group with Aria Operations Group '${groupConfiguration.vROpsGroupType}' and ServiceNow CI Column '${groupConfiguration.serviceNowColumn}': $message")
