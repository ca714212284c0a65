/*
 * Reports a licensable-match count to vROps as a metric on one licensing resource per adapter
 * instance. handleLicensing loads licensing resources of a fixed type and keeps those whose
 * adapter_instance_id identifier equals this adapter instance's uuid. If more than one matches,
 * all are deleted. It then reuses the single match or creates a fresh resource, attaches the count
 * and posts it. It returns false when a delete or the creation fails, and otherwise returns the
 * post result.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsDoubleMetric
import com.garterel.domainsplice.model.vrops.VROpsIdentifier
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.getVROpsResources
import com.vmware.vrops.logging.AdapterLoggerFactory

class LicenseHelper(loggerFactory: AdapterLoggerFactory?,
                    private val vROpsClient: VROpsClient,
                    private val adapterInstanceResource: VROpsResource) {
    private val logger = makeLogger(loggerFactory, this.javaClass.name)

    suspend fun handleLicensing(numberOfMatches: Int) : Boolean {
        val licensingResourceType = VROpsResourceType("SERVICENOW_ADAPTER", "servicenow_licensing")
        val licensingResources =
            vROpsClient.getResources(licensingResourceType).getVROpsResources(logger).filter {
                it.getIdentifierValue("adapter_instance_id") == adapterInstanceResource.uuid
            }.toMutableList()
        if(licensingResources.size > 1) {
            logger.error("Could not calculate licensing since we found ${licensingResources.size} matching licensing " +
                "resource instead of the expected 1. Cleaning duplicate licensing resources.")
            // Every duplicate is deleted; a new licensing resource is created below.
            val resourcesRemoved = licensingResources.map {
                val success = vROpsClient.deleteResource(it)
                if(!success) {
                    logger.error("Could not clean up a duplicate resource.  Cannot compute licensing.")
                    // This non-local return leaves handleLicensing from inside the inline map, and
                    // deletions already made are not undone.
                    return false
                }
                it
            }
            // Every match has been deleted at this point, so the list ends up empty and the branch
            // below creates a new resource; for example 3 matches become 3 deletes, then 1 create.
            licensingResources.removeAll(resourcesRemoved)
        }

        val licensingResource = if(licensingResources.size == 1) {
            licensingResources.first()
        } else {
            try {
                // A null result is turned into LicensingException so it shares the logging and
                // false return with a thrown LicensingException; other exceptions propagate to the
                // caller.
                vROpsClient.createResource(adapterInstanceResource.uuid,
                    licensingResourceType, "Licensing", listOf(VROpsIdentifier("adapter_instance_id",
                        VROpsIdentifier.DataType.STRING, true, adapterInstanceResource.uuid)))
                    ?: throw LicensingException("Cannot add licensing without a licensing resource.")
            } catch (e: LicensingException) {
                logger.error("Could not calculate licensing since we were unable create a licensing resource for " +
                    "adapter instance $adapterInstanceResource. $numberOfMatches licensable matches were detected.")
                logger.debug(e.message, e)
                return false
            }
        }

        // The count is sent as a double, so 42 matches post 42.0.
        licensingResource.addMetrics(listOf(VROpsDoubleMetric("summary|cmdb_resources_synchronized", numberOfMatches.toDouble())))
        return vROpsClient.postResourceMetrics(licensingResource)
    }
}
