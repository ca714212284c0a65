/*
 * Gathers the values shared across the adapter into one singleton object: adapter and resource
 * kind keys, instance configuration keys, statistic group and label text, ServiceNow table names,
 * a unit factor and a default port. Callers refer to these by name instead of repeating the
 * literals, so a value changed here changes everywhere it is used.
 */
package com.garterel.domainsplice

import com.garterel.domainsplice.model.vrops.VROpsGroupType

/**
 * Every member except CMDB_STATE_GROUP is a const val, which is inlined into each caller at
 * compile time, so changing one of these values means recompiling the code that uses it.
 */
object DomainSpliceConstants {
	const val UNASSIGNED = "Unassigned"
	/**
	 * Holds the same text as CMDB_SYNC_STAT_GROUP, but the two are separate constants, so changing
	 * one leaves the other as it is.
	 */
	const val GENERATED_PROPERTY_GROUPING = "CMDB"
	const val VCENTER_ADAPTER_KIND = "VMWARE"
	const val GROUP_ADAPTER_KIND = "Container"
	const val SERVICENOW_ADAPTER_KIND = "SERVICENOW_ADAPTER"

	const val VIRTUAL_MACHINE_RESOURCE_KIND = "VirtualMachine"
	const val DATASTORE_RESOURCE_KIND = "Datastore"
	const val DATACENTER_RESOURCE_KIND = "Datacenter"
	const val HOST_SYSTEM_RESOURCE_KIND = "HostSystem"
	const val CLUSTER_COMPUTE_RESOURCE_KIND = "ClusterComputeResource"
	/**
	 * This key is lower case with underscores, while VCENTER_ADAPTER_INSTANCE below has a space
	 * and mixed case, so each must be matched exactly as written.
	 */
	const val SERVICENOW_ADAPTER_INSTANCE = "servicenow_adapter_instance"
	const val VCENTER_ADAPTER_INSTANCE = "VMwareAdapter Instance"

	/**
	 * The display names put spaces into the VM and host kinds, while DATASTORE_KIND_NAME and
	 * DATASTORE_RESOURCE_KIND share the same text.
	 */
	const val VM_KIND_NAME = "Virtual Machine"
	const val HOST_KIND_NAME = "Host System"
	const val DATASTORE_KIND_NAME = "Datastore"
	const val PRODUCT_LABEL = "ServiceNow"
	/**
	 * Same text as DomainSplicePaths.ADAPTER_DIRECTORY, which builds the conf and work paths; a
	 * rename has to touch both constants.
	 */
	const val SERVICENOW_DIRECTORY = "servicenow_adapter3"
	/**
	 * DEFAULT_DATASOURCE and DISCOVERY_SOURCE hold identical text but are separate constants.
	 */
	const val DEFAULT_DATASOURCE = "VMwareTVS"
	const val DISCOVERY_SOURCE = "VMwareTVS"
	const val SYS_ID = "sys_id"

	const val GROUP_NAME_PREFIX =
		"\u200b\u200b\u200c\u200b\u200b\u200b\u200b\u200b\u200b\u200b\u200b\u200b\u200b\u200b\u200b\u200b"
	const val COPYRIGHT = "Copyright © Example Corp. All Rights Reserved."
	/**
	 * The pipe splits the key into a group part and a name part, the same form that
	 * VROPS_RESOURCE_INCLUDED_IN_CMDB_KEY uses.
	 */
	const val LICENSE_METRIC = "summary|cmdb_resources_synchronized"
	const val LICENSE_RESOURCE_KIND = "servicenow_licensing"
	const val CONFIG_FILE = "configuration_file"
	const val MANAGED_CIS = "managed_cis.txt"

	// Adapter Instance Configuration Parameters
	// Advanced Settings
	const val UPLOAD_DASHBOARDS = "upload_dashboards"
	const val UPLOAD_REPORTS = "upload_reports"
	const val ALERT_SYNC_PERIOD = "alert_sync_period"
	const val MAXIMUM_CONCURRENT_VROPS_REQUESTS = "maximum_concurrent_vrops_requests"
	const val MAXIMUM_CONCURRENT_SERVICENOW_REQUESTS = "maximum_concurrent_servicenow_requests"

	//vROps Configuration
	const val VROPS_UI_HOSTNAME = "vrops_ui_hostname"
	/**
	 * The vROps key values carry a vr_ prefix, except VROPS_UI_HOSTNAME, and the ServiceNow ones
	 * carry an sn_ prefix, while PROXY_USERNAME and PROXY_PASSWORD carry neither, so the constant
	 * name does not always show the stored key.
	 */
	const val VROPS_REQUEST_TIMEOUT = "vr_request_timeout"
	const val VROPS_MAX_CONNECTIONS = "vr_max_connections"
	const val VROPS_MAX_CONNECTIONS_PER_ROUTE = "vr_max_connections_per_route"
	const val VROPS_MAX_RETRIES = "vr_max_retries"

	//ServiceNow Configuration
	const val SERVICENOW_HOST = "sn_host"
	const val SERVICENOW_USERNAME = "sn_username"
	const val SERVICENOW_PASSWORD = "sn_password"
	const val SERVICENOW_SSL_CONFIG = "sn_ssl_config"
	const val SERVICENOW_MAX_RETRIES = "sn_max_retries"
	const val SERVICENOW_REQUEST_TIMEOUT = "sn_request_timeout"
	const val SERVICENOW_MAX_CONNECTIONS = "sn_max_connections"
	const val SERVICENOW_MAX_CONNECTIONS_PER_ROUTE = "sn_max_connections_per_route"

	//ServiceNow Proxy Configuration
	const val PROXY_USERNAME = "proxy_username"
	const val PROXY_PASSWORD = "proxy_password"
	const val SERVICENOW_PROXY_HOST = "sn_proxy_host"
	const val SERVICENOW_PROXY_PORT = "sn_proxy_port"
	const val SERVICENOW_PROXY_SSL_CONFIG = "sn_proxy_ssl_config"

	const val STATISTICS_METRIC_GROUP = "Statistics"

	//Statistics
	const val GROUP_TYPES_STAT_GROUP = "Group Type"
	const val GROUPS_STAT_GROUP = "Group"
	const val RESOURCE_COLLECTION_STAT_GROUP = "Resource"
	const val ALERT_STAT_GROUP = "Alert"
	const val SERVICENOW_STAT_GROUP = "ServiceNow"
	const val CMDB_SYNC_STAT_GROUP = "CMDB"
	const val VROPS_STAT_GROUP = "vROps"
	const val RESOURCE_STATE_STAT_GROUP = "Resource State"
	const val ADAPTER_COUNT_STAT_GROUP = "Native Adapter Count"
	const val COLLECTION_DURATION_STAT_GROUP = "Collection Duration"

	/**
	 * GROUP_TYPES_ADDED and NEW_GROUPS both hold "Created", and the two deleted constants both
	 * hold "Deleted", so the label text alone does not tell them apart.
	 */
	const val GROUP_TYPES_ADDED = "Created"
	const val GROUP_TYPES_DELETED = "Deleted"
	const val NEW_GROUPS = "Created"
	const val DELETED_GROUPS = "Deleted"
	const val GROUP_PROPERTIES_UPDATED = "Resources Updated"

	//ServiceNow/vROps CI Stats
	const val SERVICENOW_CIS_DETECTED = "ServiceNow CIs Found"
	const val VROPS_RESOURCES_DETECTED = "vROps Resources Found"
	const val SERVICENOW_VROPS_RESOURCES_MATCHED = "ServiceNow / vROps Resources Matched"
	const val VROPS_RESOURCES_PROPERTIES_UPDATED = "Properties Updated"
	const val SERVICENOW_TABLES_COLLECTED = "ServiceNow Referenced Tables Found"
	const val CALLERS_COLLECTED = "ServiceNow Callers Found"

	//ServiceNow/vROps Alert Stats
	const val SERVICENOW_ALERTING_RECORDS_DETECTED = "ServiceNow Alerting Records Found"
	const val VROPS_ALERTS_DETECTED = "vROps Alerts Found"
	const val SERVICENOW_VROPS_ALERTS_MATCHED = "ServiceNow / vROps Alerts Matched"
	const val VROPS_ALERTS_TO_BE_SENT = "vROps Alerts To Be Sent"
	const val NEW_VROPS_ALERTS = "New vROps Alerts found"
	const val UPDATED_VROPS_ALERTS = "Updated vROps Alerts found"
	const val NEW_VROPS_ALERTS_AFTER_FILTERING = "New vROps Alerts After Filtering"
	const val UPDATED_VROPS_ALERTS_AFTER_FILTERING = "Updated vROps Alerts After Filtering"
	/**
	 * These short labels read as full statistics only together with a group such as
	 * ALERT_STAT_GROUP, which is itself just the text "Alert".
	 */
	const val ALERTS_OPENED = "Opened"
	const val ALERTS_CLOSED = "Closed"
	const val ALERTS_REOPENED = "Reopened"
	const val ALERTS_SUSPENDED = "Suspended"
	const val ALERTS_UPDATED = "Updated Metadata"
	const val ALERTING_CI_UPDATED = "CMDB CI Updated"

	//Native Adapters Stats
	const val MULTIPLE_ADAPTERS = "Multiple Adapters"
	const val SINGLE_ADAPTER = "Single Adapter"
	const val NO_ADAPTERS = "No Adapters"

	//Resource State Stats
	const val COLLECTING_STATE = "Resources In Collecting State"
	const val NOT_COLLECTING_STATE = "Resources Not In Collecting State"

	//ServiceNow CMDB CI Stats
	const val CIS_ADDED_TO_THE_CMDB = "CIs Added to the CMDB"
	const val CIS_UPDATED_IN_THE_CMDB = "CIs Updated in the CMDB"
	const val CIS_REMOVED_FROM_THE_CMDB = "CIs Removed from the CMDB"
	const val IRE_RELATIONSHIPS_ADDED_TO_THE_CMDB = "IRE Relationships Added in the CMDB"
	const val CI_RELATIONSHIPS_DELETED_IN_THE_CMDB = "CI Relationships Deleted in the CMDB"
	const val CI_RELATIONSHIPS_ADDED_IN_THE_CMDB = "CI Relationships Added in the CMDB"

	//vROps Property of Tracking IDs
	const val VROPS_RESOURCE_INCLUDED_IN_CMDB_KEY = "CMDB|Included"

	//vROps CMDB State Group
	val CMDB_STATE_GROUP = VROpsGroupType("CMDB State")

	//ServiceNow Tables
	const val SYS_DB_OBJECT_TABLE = "sys_db_object"
	const val RECONCILIATION_RULE_TABLE = "cmdb_reconciliation_definition"
	const val SYS_CHOICE_TABLE = "sys_choice"
	const val SYS_USER_TABLE = "sys_user"
	/**
	 * Interpolation gives "sys_choice.*"; it can still be const because SYS_CHOICE_TABLE is itself
	 * a compile-time constant, and the same holds for SYS_DICTIONARY_ATTRIBUTES, which becomes
	 * "sys_dictionary.*".
	 */
	const val SYS_CHOICE_ATTRIBUTES = "$SYS_CHOICE_TABLE.*"
	const val CMDB_RELATION_TYPE = "cmdb_rel_type"
	const val SYS_DICTIONARY_TABLE = "sys_dictionary"
	const val SYS_DICTIONARY_ATTRIBUTES = "$SYS_DICTIONARY_TABLE.*"
	const val SYS_GLIDE_OBJECT_TABLE = "sys_glide_object"
	const val CMDB_METADATA_HOSTING_TABLE = "cmdb_metadata_hosting"
	const val CMDB_METADATA_REFERENCE_TABLE = "cmdb_metadata_reference"
	const val CMDB_METADATA_CONTAINMENT_TABLE = "cmdb_metadata_containment"
	const val SERVICENOW_ASSOC_TABLE = "svc_ci_assoc"
	const val SYS_USER_HAS_ROLE_TABLE = "sys_user_has_role"
	const val SECURITY_ACL_DETAIL_TABLE = "security_acl_detail"
	const val SYS_SECURITY_OPERATION = "sys_security_operation"

	//Units Conversion Factors
	const val BYTE_BASE_2_CONVERSION_FACTOR = 1024.0

	/**
	 * An Int holding the standard HTTPS port.
	 */
	const val DEFAULT_SSL_PORT = 443
}
