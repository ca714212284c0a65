/*
 * Fetches the ServiceNow configuration items for one ServiceNow type and returns them paired with
 * that type. The map entry supplies the type and its sync classes. Request parameters are built
 * from those classes and the vCenter UUIDs, sent through the client's class query, and the
 * returned node is parsed into resources.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.getServiceNowResources
import com.vmware.vrops.logging.AdapterLoggerFactory

internal suspend fun getServiceNowCisForSyncClass(
    entry: Map.Entry<ServiceNowResourceType, List<AbstractCmdbCiSyncClass>>,
    vCenterUuids: List<String>,
    serviceNowClient: ServiceNowClient,
    loggerFactory: AdapterLoggerFactory?
): Pair<ServiceNowResourceType, List<ServiceNowResource>> {
    val serviceNowType = entry.key
    val syncClasses = entry.value

    // One request covers every sync class mapped to this type, combined with the given vCenter
    // UUIDs.
    val requestParams = getRequestParamsForCiClasses(syncClasses, vCenterUuids)
    val ciNode = serviceNowClient.getCIsForClass(serviceNowType, requestParams)
    // The logger factory may be null and is passed on unchanged to the parsing step.
    return serviceNowType to ciNode.getServiceNowResources(loggerFactory)
}
