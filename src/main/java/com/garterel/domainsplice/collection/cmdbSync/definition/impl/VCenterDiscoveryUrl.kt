/*
 * Maps a vCenter's VCURL identifier value to its SDK endpoint by placing the value between an
 * https scheme and /sdk.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryFieldType
import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryUrl

object VCenterDiscoveryUrl: DiscoveryUrl(DiscoveryFieldType.IDENTIFIER, "VCURL") {
    override fun toUrl(propValue: String): String {
        return "https://$propValue/sdk"
    }

}
