/*
 * Reads a JSON configuration file with Jackson into a data class tree, then checks it against live
 * ServiceNow and VROps instances before use. readFromFile parses with duplicate-key detection,
 * rejects cyclic group hierarchies and turns each I/O or parse failure into a
 * ConfigurationException. initialize prepares the alerting configs and the CMDB sync block, and
 * test runs the validation steps in a fixed order, ending with an ACL check whose failure either
 * propagates or is logged. resolveColumn walks dotted column paths across reference fields so that
 * nested validators can check ServiceNow columns.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.DomainSplicePaths
import com.garterel.domainsplice.collection.alerting.IServiceNowAlertingClient
import com.garterel.domainsplice.collection.alerting.tableapi.ServiceNowTableApiAlertingClient
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.getMetadataForValidation
import com.garterel.domainsplice.httpclients.Limit
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.ServiceNowClientException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.ElementMetadata
import com.garterel.domainsplice.model.servicenow.Primitive
import com.garterel.domainsplice.model.servicenow.Reference
import com.garterel.domainsplice.model.servicenow.TableMetadata
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.io.AccessDeniedException

/**
 * The full configuration to be read in and parsed.
 *
 * @property cmdbSyncConfiguration Optional configuration to sync CIs between instances.
 * @property resourceTypes List of resource type definitions for the alternate divisions of CIs.
 * @property alertingConfigs List of definitions for alerting.
 */
data class DomainSpliceConfiguration(
    @JsonProperty("cmdbSync")
    val cmdbSyncConfiguration: CmdbSyncConfiguration?,
    val resourceTypes: List<ResourceTypeConfiguration> = emptyList(),
    val alertingConfigs: List<AlertingConfig> = emptyList()
) {


    /**
     * Computed once on first access and then reused. Group types referenced by several resource
     * types collapse into one entry according to VROpsGroupType equality.
     */
    private val uniqueGroupSet: Set<VROpsGroupType> by lazy {
        resourceTypes.flatMap { resourceType -> resourceType.groupConfigurations.map { it.groupType } }.toSet()
    }

    /**
     * The combined set of all group types that are referenced by the resource types' group configurations.
     */
    fun uniqueGroups() = uniqueGroupSet

    /**
     * Unlike uniqueGroupSet, this is recomputed on every access by concatenating each resource
     * type's hierarchies in list order.
     */
    val hierarchies: List<HierarchyConfiguration> get() = resourceTypes.flatMap { it.groupHierarchies }

    /**
     * Alerting configs are initialized before the CMDB sync block, and the sync step is skipped
     * when no 'cmdbSync' block was given.
     */
    internal suspend fun initialize(serviceNowClient: ServiceNowClient, vROpsClient: VROpsClient, logger: SimpleLogger?) {
        alertingConfigs.forEach { it.initialize(vROpsClient) }
        cmdbSyncConfiguration?.initialize(serviceNowClient, logger)
    }

    /**
     * Validates the configuration against the provided ServiceNow and VROps targets.
     *
     * @param serviceNowClient The [ServiceNowClient] to use to access ServiceNow information.
     * @param vROpsClient The [VROpsClient] to use to access VROps information.
     * @param aclFailBehavior What to do when the ACL validation fails.
     * @param logger An optional logger to write descriptive warnings to if a test fails.
     */
    internal suspend fun test(
            serviceNowClient: ServiceNowClient,
            vROpsClient: VROpsClient,
            aclFailBehavior: AclFailBehavior,
            logger: SimpleLogger?
    ) {
        // Rejects a configuration that has no feature block at all.
        if (cmdbSyncConfiguration == null && alertingConfigs.isEmpty() && resourceTypes.isEmpty()) {
            throw ConfigurationException("Configuration must have at least one feature enabled. Please include " +
                    "'cmdbSync', 'alertingConfigs', and/or 'resourceTypes' blocks.")
        }
        // Resource types alone count as a feature only if they contribute group types. For
        // example, one resource type with empty groupConfigurations and no sync or alerting passes
        // the first check but fails this one.
        if (cmdbSyncConfiguration == null && alertingConfigs.isEmpty() && uniqueGroupSet.isEmpty()) {
            throw ConfigurationException("Configuration must have at least one feature enabled. Please either include " +
                    "'cmdbSync' or 'alertingConfigs', or include 'groupTypes' and 'groupHierarchies' in the 'resourceTypes' blocks.")
        }

        // Binds the client into a closure so that validators can resolve dotted column paths
        // without holding a ServiceNowClient themselves.
        val serviceNowColumnResolver: suspend (TableMetadata, String) -> ElementMetadata = { table, column ->
            resolveColumn(client = serviceNowClient, rootTableMetadata = table, column = column)
        }
        // Each step throws on failure, so the first failing step ends the whole test and the later
        // steps do not run.
        validateCapitalization()
        cmdbSyncConfiguration?.validate(serviceNowClient, vROpsClient, logger)
        validateResourceTypes(serviceNowClient, vROpsClient, serviceNowColumnResolver, logger)
        validateIncidents(serviceNowClient, vROpsClient, serviceNowColumnResolver)
        validateHierarchiesNotCyclical()
        try {
            validateAcls(serviceNowClient)
        } catch (e: AclConfigurationException) {
            // This runs before aclFailBehavior is consulted. If reading a configured class throws,
            // that exception escapes in place of the ACL exception, whatever the fail behavior is.
            checkCanCollectDefinedCIs(serviceNowClient)

            when (aclFailBehavior) {
                AclFailBehavior.THROW_EXCEPTION -> throw e
                // The warning is written only when a logger was supplied; without one the ACL
                // failure is dropped.
                AclFailBehavior.LOG_FALIURE -> logger?.warn(e.message)
            }
        }
    }

    /**
     * Classes from resource types and from enabled sync trees are merged and deduplicated, so each
     * class is queried only once. Asking for just sys_id with a limit of 1 keeps each request
     * small. The results are discarded, and only an exception from getCIsForClass matters.
     */
    private suspend fun checkCanCollectDefinedCIs(serviceNowClient: ServiceNowClient) {
        // Query a single sys_id from every configured class to confirm it can be read.
        val resourceTypeClasses = resourceTypes.map { it.serviceNow.type }
        val mgmtClasses = cmdbSyncConfiguration?.enabledTrees?.flatMap { tree -> tree.syncClasses.map { it.resourceType.serviceNow } }

        (resourceTypeClasses + mgmtClasses.orEmpty()).toSet().forEach { resourceType ->
            val parameters = listOf(ReturnedFields().apply { add("sys_id") }, Limit(1))
            serviceNowClient.getCIsForClass(resourceType, parameters)
        }
    }

    private suspend fun validateResourceTypes(
            serviceNowClient: ServiceNowClient,
            vROpsClient: VROpsClient,
            serviceNowColumnResolver: suspend (TableMetadata, String) -> ElementMetadata,
            logger: SimpleLogger?
    ) {
        // Resource types are checked in list order, and each fetches metadata for both its
        // ServiceNow and VROps types before validating.
        for (resourceType in resourceTypes) {
            val serviceNowType = resourceType.serviceNow.type
            val vRopsType = resourceType.vROps.type

            val metadataForValidation = getMetadataForValidation(
                    serviceNowType,
                    vRopsType,
                    serviceNowClient,
                    vROpsClient,
                    logger
            )

            resourceType.validate(
                    metadataForValidation,
                    serviceNowColumnResolver
            )
        }
    }

    internal fun validateCapitalization() {
        // Buckets group types by lower-cased resourceKind. Any bucket with more than one member
        // means the same kind is spelled differently, for example "Cluster" on one resource type
        // and "cluster" on another.
        val inconsistentlyNamedGroups = uniqueGroupSet.groupBy { it.resourceKind!!.toLowerCase() }
                .filterValues { it.size > 1 }
        if (inconsistentlyNamedGroups.isNotEmpty()) {
            throw ConfigurationException("Capitalization must be consistent between vROpsGroupType on different " +
                    "resourceTypes: ${inconsistentlyNamedGroups.values}")
        }
    }

    private suspend fun validateIncidents(
            serviceNowClient: ServiceNowClient,
            vROpsClient: VROpsClient,
            serviceNowColumnResolver: suspend (TableMetadata, String) -> ElementMetadata
    ) {
        // Caches table metadata by table name across all alerting configs, so that a shared
        // destination table or the 'task' table is fetched only once.
        val tableMetadata = mutableMapOf<String, TableMetadata>()
        for (alerting in alertingConfigs) {
            val serviceNowMetadata = try {
                val table = alerting.serviceNowDestination.table
                tableMetadata.getOrPut(table) { serviceNowClient.getTableMetadata(table) }
            } catch (ex: ServiceNowClientException) {
                // A missing-metadata error for a destination other than INCIDENT is reported as
                // needing ITOM. Every other client error, including a missing incident table, is
                // rethrown unchanged below.
                if (ex.localizedMessage.contains("Did not retrieve any metadata for table") && alerting.serviceNowDestination != ServiceNowAlertingDestination.INCIDENT) {
                    throw IncidentConfigurationException("ITOM is required to send Aria Operations Alerts to ServiceNow as ${alerting.serviceNowDestination}s. (${ex.localizedMessage})")
                }

                throw ex
            }
            // Incident destinations also load the 'task' table as parent metadata; for other
            // destinations the parent is null.
            val serviceNowParentTable = if (alerting.serviceNowDestination == ServiceNowAlertingDestination.INCIDENT) {
                tableMetadata.getOrPut("task") { serviceNowClient.getTableMetadata("task") }
            } else null
            alerting.validate(
                    vROpsClient,
                    serviceNowMetadata,
                    serviceNowParentTable,
                    serviceNowColumnResolver
            )
            // An alerting client is built here only to read the available states, and an empty
            // state map is treated as missing read access.
            val client: IServiceNowAlertingClient = ServiceNowTableApiAlertingClient(serviceNowClient, alerting)
            if (client.states.isEmpty()) {
                throw IncidentConfigurationException("Could not retrieve valid states for the alerting configuration from the client. This " +
                        "may mean that the user does not have an ACL to read from '${alerting.serviceNowDestination.table}' " +
                        "or to read from the choice table 'sys_choice' and 'sys_choice.*'.")
            }

            // The open, reopen and close states must each be a key in the client's state map. If
            // the map holds only "New" and "Closed", an open state of "Open" fails here.
            if (client.states[alerting.serviceNowOpenState] == null) {
                throw IncidentConfigurationException("Alerting open state '${alerting.serviceNowOpenState}' is not a valid ServiceNow alerting state. " +
                        "Valid states are ${client.states.keys}.")
            }

            if (client.states[alerting.serviceNowReopenState] == null) {
                throw IncidentConfigurationException("Alerting reopen state '${alerting.serviceNowReopenState}' is not a valid ServiceNow alerting state. " +
                        "Valid states are ${client.states.keys}.")
            }

            if (client.states[alerting.serviceNowCloseState] == null) {
                throw IncidentConfigurationException("Alerting close state '${alerting.serviceNowCloseState}' is not a valid ServiceNow alerting state. " +
                        "Valid states are ${client.states.keys}.")
            }
        }
    }

    /**
     * Runs the same check that readFromFile already applies at load time, over the same flattened
     * list that hierarchies returns.
     */
    internal fun validateHierarchiesNotCyclical() {
        validateHierarchiesNotCyclical(resourceTypes.flatMap { it.groupHierarchies })
    }

    companion object {
        /**
         * Reads a [DomainSpliceConfiguration] from a file.
         *
         * @param filePath A string representation of a path to the configuration file on disk.
         *
         * @return The configuration file represented by the file path.
         *
         * @throws ConfigurationException
         */
        fun readFromFile(filePath: String): DomainSpliceConfiguration {
            val file = File(filePath)

            // A missing path or a directory skips parsing and falls through to the path-prefix
            // messages below.
            if (file.exists() && file.isFile) {
                try {
                    // Strict duplicate detection makes a repeated JSON key a parse error instead
                    // of letting the last value win. The Kotlin module lets the constructor
                    // defaults fill in absent lists.
                    val configuration: DomainSpliceConfiguration = jacksonObjectMapper()
                            .registerModule(KotlinModule())
                            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                            .readValue(file, DomainSpliceConfiguration::class.java)
                    validateHierarchiesNotCyclical(configuration.resourceTypes.flatMap { it.groupHierarchies })
                    return configuration
                }
                catch (e: FileNotFoundException) {
                    // FileNotFoundException is also raised for files that exist but cannot be
                    // opened, so the message text separates a permission problem from a missing
                    // file.
                    if (e.message?.contains("Permission denied") == true) {
                        throw ConfigurationException("The user does not have permission to read the configuration file at '$filePath'.")
                    }
                    throw ConfigurationException("The configuration at '$filePath' was not found. (${e.localizedMessage})")
                }
                catch (e: AccessDeniedException) {
                    throw ConfigurationException("The user does not have permission to read the configuration file at '$filePath'.")
                }
                catch (e: JsonParseException) {
                    // JsonParseException and JsonMappingException are both IOException subclasses,
                    // so they must be caught before the general IOException handler or their
                    // specific messages would never be used.
                    throw ConfigurationException("The configuration at '$filePath' could not be parsed. (${e.localizedMessage})")
                }
                catch (e: JsonMappingException) {
                    throw ConfigurationException("The configuration at '$filePath' is not a valid configuration. (${e.localizedMessage})")
                }
                catch (e: IOException) {
                    throw ConfigurationException("The configuration at '$filePath' is not a valid configuration. (${e.localizedMessage})")
                }
            }

            when {
                // File.startsWith compares whole path components. The known prefix is cut from the
                // message so the user sees the path relative to the work or sample directory.
                file.startsWith(DomainSplicePaths.WORK_PATH) -> throw ConfigurationException(
                        "Configuration path '${filePath.substringAfter(DomainSplicePaths.WORK_PATH)}' does not contain a valid file in the 'work' directory or in 'conf/config_samples'."
                )
                file.startsWith(DomainSplicePaths.SAMPLE_CONFIG_PATH) -> throw ConfigurationException(
                        "Configuration path '${filePath.substringAfter(DomainSplicePaths.SAMPLE_CONFIG_PATH)}' does not contain a valid file in the 'work' directory or in 'conf/config_samples'."
                )
                else -> throw ConfigurationException(
                        "Configuration path '$filePath' does not contain a valid file."
                )
            }
        }

        internal suspend fun resolveColumn(
            client: ServiceNowClient,
            rootTableMetadata: TableMetadata,
            column: String
        ): ElementMetadata {
            // Splits "a.b.c" into segments. The first segment must exist on the root table, and
            // each later segment is looked up on the table referenced by the previous column.
            val columns = column.split(".")
            val first = columns.first()
            val remaining = columns.drop(1)
            var current: ElementMetadata = rootTableMetadata.getElementMetadata(first)
                ?: throw ColumnDoesNotExistException(rootTableMetadata.name, first)
            remaining.forEach {
                val type = current.type
                // Only a Reference column can be followed further, so a Primitive column with
                // segments still remaining is an error.
                current = when (type) {
                    is Primitive -> throw ExpectReferenceColumnException(current)
                    is Reference ->
                        client.getElementMetadata(type.table, it)
                            ?: throw ColumnDoesNotExistException(type.table, it)
                }
            }
            // The path must end on a Primitive column. For "assigned_to.name", assigned_to must be
            // a Reference and name a primitive column on the referenced table; a path of just
            // "assigned_to" fails here because it ends on a Reference.
            return when (current.type) {
                is Primitive -> current
                is Reference -> throw ExpectPrimitiveColumnException(current)
            }

        }
    }
}
