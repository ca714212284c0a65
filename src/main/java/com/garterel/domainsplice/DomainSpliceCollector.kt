/*
 * Serves the live collection calls. Each metrics call sets coroutine debug properties. When the
 * synchronizer needs a single instance, it rejects any instance that is not primary, then passes
 * the adapter instance and the monitored resources to the Synchronizer built in the constructor.
 * The event and relationship calls return the given collection unchanged, or an empty one when it
 * is null.
 */
package com.garterel.domainsplice

import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.configuration.ConfigurationManager
import com.garterel.domainsplice.helper.AdapterInstanceManager
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.vrops.logging.AdapterLoggerFactory

class DomainSpliceCollector(val loggerFactory: AdapterLoggerFactory, adapterConfigDefinition: AdapterConfiguration, configurationManager: ConfigurationManager): LiveCollector {
	/**
	 * Created once per collector, so every getCurrentMetrics call on this collector reuses the
	 * same synchronizer.
	 */
	private val synchronizer = Synchronizer(loggerFactory, adapterConfigDefinition, configurationManager)

	override fun getCurrentMetrics(adapterInstanceResource: ResourceConfig, monitoredResources: ResourceCollection): ResourceCollection {
		// These are JVM-wide system properties, set again on each call before the synchronizer
		// runs; kotlinx.coroutines reads them to turn on debug mode and stack-trace recovery.
		System.setProperty("kotlinx.coroutines.debug", "on")
		System.setProperty("kotlinx.coroutines.stacktrace.recovery", "true")

		// The primary check only counts when the synchronizer asks for a single instance; failing
		// it ends the cycle with a CollectionException before any synchronization work starts.
		if (synchronizer.requiresSingleAdapterInstance() && !AdapterInstanceManager.isPrimary(adapterInstanceResource)) {
			throw CollectionException("Only one ServiceNow Adapter Instance can be running at the same time.")
		}

		return synchronizer.run(adapterInstanceResource, monitoredResources)
	}

	override fun getEvents(adapterInstanceResource: ResourceConfig?, monitoredResources: ResourceCollection?): ResourceCollection {
		return monitoredResources ?: ResourceCollection()
	}

	override fun getRelationships(adapterInstanceResource: ResourceConfig?, monitoredResources: ResourceCollection?): ResourceCollection {
		return monitoredResources ?: ResourceCollection()
	}

	override fun shouldForceUpdateRelationships(): Boolean {
		return false
	}
}
