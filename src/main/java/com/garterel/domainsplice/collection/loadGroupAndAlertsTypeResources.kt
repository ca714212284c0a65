/*
 * Fetches the resources of one vROps resource type for the group-and-alerts collection and returns
 * them paired with that type, the same way loadCmdbSyncTypeResources does.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.getVROpsResources

internal suspend fun loadGroupAndAlertsTypeResources(vROpsType: VROpsResourceType, client: VROpsClient, logger: SimpleLogger): Pair<VROpsResourceType, List<VROpsResource>> {
    // The type passed in is returned unchanged as the first element of the pair.
    return vROpsType to client.getResources(vROpsType).getVROpsResources(logger)
}
