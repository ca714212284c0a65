/*
 * Holds one CI record for an IRE payload: a CMDB CI class name plus column values. Data-class
 * equality lets IREPayload store equal items only once.
 */
package com.garterel.domainsplice.collection.cmdbSync.ire

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.model.servicenow.ServiceNowColumn
import com.garterel.domainsplice.model.vrops.VROpsResource

/**
 * An item for IRE to identify or update.
 */
data class IREItem(
    val className: String,
    val values: Collection<ServiceNowColumn>
) {
    companion object {
        /**
         * Converts the resource through the sync class and configuration, then pairs the converted
         * columns with the sync class's ServiceNow CMDB CI class.
         */
        internal fun fromResource(syncClass: AbstractCmdbCiSyncClass,
                                  syncConfiguration: CmdbSyncConfiguration,
                                  vrOpsResource: VROpsResource): IREItem {
            val sendableResource = vrOpsResource.toServiceNowResource(syncClass, syncConfiguration)
            return IREItem(syncClass.resourceType.serviceNow.cmdbCiClass, sendableResource.columns)
        }
    }
}
