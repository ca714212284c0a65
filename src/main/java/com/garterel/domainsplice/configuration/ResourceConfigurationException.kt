package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

/**
 * Exception thrown for an invalid resource configuration
 */
class ResourceConfigurationException(
    vROpsType: IVROpsResourceType,
    serviceNowCiClass: ServiceNowResourceType,
    message: String) : ConfigurationException("Invalid configuration for Aria Operations Resource Kind '${vROpsType}' and ServiceNow CI Class '${serviceNowCiClass.cmdbCiClass}': $message")
