package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Helper extension function on ObjectNode to pull out Resource Type data
 */
fun ObjectNode.getVROpsResourceType() : VROpsResourceType {
    val document = this.asDocumentRoot()

    // Only the first resource is read. An empty list makes first() throw NoSuchElementException
    // rather than JsonException.
    val resourceList = document.dig("resourceList").asJsonArray()
    val adapterKind = resourceList.first().asJsonObject().dig("resourceKey", "adapterKindKey").asString()
    val resourceKind = resourceList.first().asJsonObject().dig("resourceKey", "resourceKindKey").asString()

    return VROpsResourceType(adapterKind, resourceKind)
}

/**
 * Helper extension function on ObjectNode to pull out resource data returned from the Aria Operations API
 */
fun ObjectNode.getVROpsResources(logger: SimpleLogger? = null) : List<VROpsResource> {
    val document = this.asDocumentRoot()

    // A missing "resourceList" is not caught and propagates to the caller. Entries that fail to
    // parse are logged and dropped.
    return document.dig("resourceList").asJsonArray().mapNotNull {
        try {
            VROpsResource.fromJson(it, logger)
        } catch (ex: JsonException) {
            logger?.warnAndDebug("Resource from Aria Operations is not a valid json object. ${ex.localizedMessage}", ex)
            null
        }
    }
}
