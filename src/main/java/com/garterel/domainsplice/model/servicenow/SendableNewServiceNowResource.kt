package com.garterel.domainsplice.model.servicenow

/**
 * A valid HTTP POST body that can be processed by ServiceNow to create a new resource
 *
 * @param columns A collection of [ServiceNowColumn] to convert to JSON
 */
data class SendableNewServiceNowResource(val columns:Collection<ServiceNowColumn>)
