/*
 * Holds the ServiceNow resource type, which ResourceTypeConfiguration puts in its error messages.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType

data class ServiceNowResourceConfig(val type: ServiceNowResourceType)
