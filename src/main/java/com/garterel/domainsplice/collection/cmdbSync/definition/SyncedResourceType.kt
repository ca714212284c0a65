package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * A representation of a synced-type of resource, pairing the Aria Operations resource type with the ServiceNow CI
 * class it is synced to.
 */
data class SyncedResourceType(
    val vROps: VROpsResourceType,
    val serviceNow: ServiceNowResourceType
) {
    /**
     * Only the ServiceNow CI class is printed; the Aria Operations side relies on its own
     * toString.
     */
    override fun toString(): String {
        return "{Aria Operations: $vROps | ServiceNow: ${serviceNow.cmdbCiClass}}"
    }
}
