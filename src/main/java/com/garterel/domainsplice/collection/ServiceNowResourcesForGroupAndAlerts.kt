/*
 * Queries ServiceNow for the configuration items of the type named by the map entry key, using
 * that entry's sync classes and the vCenter UUIDs. It builds request parameters, calls the
 * client's class query, and parses the returned node. It returns the type paired with the parsed
 * resources.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.getServiceNowResources
import com.vmware.vrops.logging.AdapterLoggerFactory

internal suspend fun serviceNowResourcesForGroupAndAlerts (
    entry: Map.Entry<ServiceNowResourceType, List<AbstractCmdbCiSyncClass>>,
    vCenterUuids: List<String>,
    serviceNowClient: ServiceNowClient,
    loggerFactory: AdapterLoggerFactory
): Pair<ServiceNowResourceType, List<ServiceNowResource>> {
    val serviceNowType = entry.key
    val syncClasses = entry.value

    // All sync classes in the entry share this one parameter set, so one query serves the whole
    // group.
    val requestParams = getRequestParamsForCiClasses(syncClasses, vCenterUuids)
    val ciNode = serviceNowClient.getCIsForClass(serviceNowType, requestParams)
    // The logger factory is non-null here, unlike some callers of the same parsing extension.
    return serviceNowType to ciNode.getServiceNowResources(loggerFactory)
}
