/*
 * Builds the adapter's file locations from the platform adapter home: a conf tree and a work tree
 * under the adapter directory, with fixed folder and file names inside the work tree. The paths
 * that are not const are computed when the object is first used.
 */
package com.garterel.domainsplice

import com.vmware.tvs.vrealize.adapter.core.configuration.Constants

import java.io.File

object DomainSplicePaths {
	const val ADAPTER_DIRECTORY = "servicenow_adapter3"

	private val CONF_PATH = Constants.getAdapterHome() + ADAPTER_DIRECTORY + File.separator + "conf" + File.separator
	val WORK_PATH = Constants.getAdapterHome() + ADAPTER_DIRECTORY + File.separator + "work" + File.separator
	const val WORK_LOG_NAME = "work"

	/** Configuration Samples Log File Name */
	val SAMPLE_CONFIG_PATH = CONF_PATH + "config_samples" + File.separator
	/**
	 * Relative name spelled with a forward slash instead of File.separator, unlike
	 * SAMPLE_CONFIG_PATH above.
	 */
	const val SAMPLE_CONFIG_LOG_NAME = "conf/config_samples"

	val DASHBOARD_PATH = "$WORK_PATH${File.separator}dashboards"
	const val CUSTOM_SYNC_TREE_DIR = "custom_trees"
	val RESKNDMETRICS_PATH = "$WORK_PATH${File.separator}reskndmetrics"
	val REPORTS_PATH = "$WORK_PATH${File.separator}reports"
	val PREVIOUS_CONFIG_FILE_PATH = "$WORK_PATH${File.separator}previous_adapter_configuration.json"
	val ALERT_CACHE_FILE_PATH = "$WORK_PATH${File.separator}alert_cache.bin"
}
