/*
 * Holds the settings for one CMDB cloud service account discovery, always aimed at the ServiceNow
 * cmdb_ci_cloud_service_account class. Subclasses decide, with the ServiceNowClient they are
 * given, whether that discovery is still in use.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResourceType

abstract class AbstractCmdbDiscoveryClass(
    val vROpsResourceType: VROpsResourceType,
    val discoveryRelation: DiscoveryRelation,
    val datacenterType: String,
    val discoveryUrl: DiscoveryUrl,
    val objectId: DiscoveryObjectUuid,
    val accountId: DiscoveryAccountId
) {
    val resourceType = ServiceNowResourceType("cmdb_ci_cloud_service_account")

    /**
     * The logger is nullable, so implementations must work when none is passed.
     */
    internal abstract suspend fun discoveryIsInUse(
        serviceNowClient: ServiceNowClient,
        logger: SimpleLogger?
    ): Boolean

    companion object {
        const val DATACENTER_TYPE_COLUMN = "datacenter_type"
    }
}
