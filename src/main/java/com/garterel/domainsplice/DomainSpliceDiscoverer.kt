/*
 * Declares the adapter's Discoverer. It takes a logger factory as a constructor parameter but
 * keeps no property for it.
 */
package com.garterel.domainsplice

import com.integrien.alive.common.adapter3.DiscoveryParam
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer
import com.vmware.vrops.logging.AdapterLoggerFactory

class DomainSpliceDiscoverer(loggerFactory: AdapterLoggerFactory) : Discoverer  {
	override fun getResources(discoveryParam: DiscoveryParam?): ResourceCollection {
		TODO("not implemented")
	}
}
