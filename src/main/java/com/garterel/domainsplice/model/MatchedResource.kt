/*
 * Pairs one vROps resource with its matched ServiceNow resource; data-class equality and hashing
 * cover both.
 */
package com.garterel.domainsplice.model

import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.vrops.VROpsResource

data class MatchedResource(
        val vROpsResource: VROpsResource,
        val serviceNowResource: ServiceNowResource
)
