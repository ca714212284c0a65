/*
 * Holds the output of one retrieval pass as a single value: ServiceNow items and vROps resources,
 * each grouped by type, a referenced table keyed by CI id string, and matched resources for each
 * resource type configuration.
 */
package com.garterel.domainsplice.syncSteps

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.model.MatchedResources
import com.garterel.domainsplice.model.servicenow.ServiceNowReferencedTable
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * As a data class, it gets value equality, hashCode and copy from its four maps.
 */
data class GroupAndAlertResourceRetrievalResult(
        val serviceNowCIsByType: Map<ServiceNowResourceType, List<ServiceNowResource>>,
        val vROpsResourcesByType: Map<VROpsResourceType, List<VROpsResource>>,
        val associationTableByCiId: Map<String, ServiceNowReferencedTable>,
        val matchedResources: Map<ResourceTypeConfiguration, MatchedResources>)
