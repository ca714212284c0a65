/*
 * Loads the ServiceNow configuration items for one configured resource type. It looks up the sync
 * classes registered for the type's ServiceNow type and builds one request parameter set from the
 * resource type and those classes. It sends that set through the client's class query and returns
 * the type paired with the parsed resources.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.getServiceNowResources
import com.vmware.vrops.logging.AdapterLoggerFactory

internal suspend fun getServiceNowCisForResourceType(
    resourceType: ResourceTypeConfiguration,
    configuration: CmdbSyncConfiguration?,
    serviceNowClient: ServiceNowClient,
    loggerFactory: AdapterLoggerFactory?
): Pair<ServiceNowResourceType, List<ServiceNowResource>> {
    // Null when no configuration is given or no sync classes are registered for this type; the
    // null is passed into getRequestParamsForType.
    val syncClasses = configuration?.syncClassesByServiceNowType?.get(resourceType.serviceNow.type)
    val requestParams = getRequestParamsForType(resourceType, syncClasses)

    val type = resourceType.serviceNow.type
    // The single parameter set is wrapped in a list because the client query accepts a list of
    // them.
    val ciNode = serviceNowClient.getCIsForClass(type, listOf(requestParams))
    return type to ciNode.getServiceNowResources(loggerFactory)
}
