package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.pendant.jackson.asDocumentRoot

/**
 * Gathers relatedResources IDs from each parent's resourceList into one set, so shared IDs appear
 * once; a null resourceType calls the lookup without a type.
 */
private suspend fun VROpsClient.getChildrenIdentifiers(resourceNames: Collection<String>, resourceType: VROpsResourceType? = null) =
        resourceNames.asyncFlatMap("Get Child IDs for $resourceNames") { name ->
            (resourceType?.let { asDocumentRoot(getChildrenByParentName(name, it)) } ?:
            asDocumentRoot(getChildrenByParentName(name)))
                    .dig("resourceList").asJsonArray()
                    .flatMap { it.asJsonObject()
                            .dig("relatedResources").asJsonArray()
                            .map { it.asString() } }
        }.toHashSet()
