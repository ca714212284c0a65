/*
 * Limits alerts to those whose resource reference is in a fixed set of IDs; an empty set lets
 * every alert through. Validation looks up each ID through the client and raises a configuration
 * error listing the IDs that failed. Initialization has nothing to prepare.
 */
package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.helper.asyncMap
import com.garterel.domainsplice.httpclients.NonRecoverableResponseCode
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.httpclients.VROpsClientException
import com.garterel.domainsplice.model.vrops.VROpsAlert

data class Objects(val ids: Set<String>) : ScopeFilterType() {
    override suspend fun initialize(vROpsClient: VROpsClient) { }

    /**
     * Example: with ids {"a"}, an alert referencing "a" applies and one referencing "b" does not.
     */
    override fun appliesTo(alert: VROpsAlert) = ids.isEmpty() || alert.resourceReference in ids

    override suspend fun validate(vROpsClient: VROpsClient) {
        if(ids.isEmpty()) return

        val invalidIds = ids.asyncMap("Validating Alert Object ID Filter $ids") { resourceId ->
            try {
                vROpsClient.getResource(resourceId)
                // A successful lookup yields null, so filterNotNull keeps only the failing IDs.
                null
            } catch (e: VROpsClientException) {
                // A forbidden response does not mark the ID as invalid
                if(e.responseCode == NonRecoverableResponseCode.STATUS_FORBIDDEN.code) null
                else resourceId
            }
        }.filterNotNull()

        // Any error code other than forbidden counts the ID as invalid.
        if (invalidIds.isNotEmpty()) throw ConfigurationException("The following IDs in the alert filter either are not valid UUIDs or do not represent an object in Aria Operations $invalidIds")
    }
}
