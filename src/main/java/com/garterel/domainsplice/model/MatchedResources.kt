/*
 * Wraps a list of matched pairs and delegates every List operation to it, building both lookup
 * maps once at construction.
 */
package com.garterel.domainsplice.model

import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.vrops.VROpsResource

class MatchedResources(val matchedResources: List<MatchedResource>):
        List<MatchedResource> by matchedResources{

    /**
     * associateBy keeps the last pair for a repeated key, so a resource matched twice maps to its
     * later pair.
     */
    val byVROpsResource: Map<VROpsResource, MatchedResource> = matchedResources.associateBy { it.vROpsResource }
    val byServiceNowResource: Map<ServiceNowResource, MatchedResource> = matchedResources.associateBy { it.serviceNowResource }

    fun containsVROpsResource(vrOpsResource: VROpsResource): Boolean {
        return byVROpsResource[vrOpsResource] != null
    }
}
