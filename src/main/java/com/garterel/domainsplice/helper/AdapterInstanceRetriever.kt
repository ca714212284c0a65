/*
 * Looks up adapter instance resources through VROpsClient. Each result is turned into
 * VROpsResource objects by getVROpsResources, which is given the optional logger.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.getVROpsResources
import com.integrien.alive.common.adapter3.config.ResourceConfig

suspend fun getAdapterInstance(vROpsClient: VROpsClient, adapterInstanceResource: ResourceConfig, logger: SimpleLogger?): VROpsResource {
    val resourceType = VROpsResourceType("SERVICENOW_ADAPTER", "servicenow_adapter_instance")
    val resources = vROpsClient.getResources(resourceType)
    // A resource matches only if it carries every identifier key of the ResourceConfig with an
    // equal value. Extra identifiers on the resource are ignored.
    val matches = resources
        .getVROpsResources(logger)
        .filter { vROpsResource -> adapterInstanceResource.resourceIdentifiers
            .all { identifier -> vROpsResource.getIdentifierValue(identifier.key) == identifier.value }
        }

    when {
        // Exactly one match is required. Zero or two matches both throw, since the UUID would be
        // unknown or ambiguous.
        matches.size != 1 -> throw AdapterInstanceRetrievalError("Found ${matches.size} matching $resourceType resources instead of the expected 1. Cannot determine UUID.")
        else -> return matches.first()
    }
}

suspend fun VROpsClient.getVcenterAdapterInstances(logger: SimpleLogger?): List<VROpsResource> {
    val resourceType = VROpsResourceType("VMWARE", "VMwareAdapter Instance")
    // Returns every VMware adapter instance, with no identifier filtering.
    val resources = getResources(resourceType)
    return resources.getVROpsResources(logger)
}
