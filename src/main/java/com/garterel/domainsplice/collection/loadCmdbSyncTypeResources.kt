/*
 * Fetches the resources of one vROps resource type and returns them paired with that type.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.getVROpsResources

internal suspend fun loadCmdbSyncTypeResources(vROpsType: VROpsResourceType, client: VROpsClient, logger: SimpleLogger): Pair<VROpsResourceType, List<VROpsResource>> {
    // getResources runs the request, and getVROpsResources, given the logger, turns the response
    // into the list.
    return vROpsType to client.getResources(vROpsType).getVROpsResources(logger)
}
