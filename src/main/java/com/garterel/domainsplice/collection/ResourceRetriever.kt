package com.garterel.domainsplice.collection

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.FieldDataType
import com.garterel.domainsplice.configuration.ResourceMatchType
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.httpclients.HasValue
import com.garterel.domainsplice.httpclients.Query
import com.garterel.domainsplice.httpclients.QuerySeparator
import com.garterel.domainsplice.httpclients.RequestParameter
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsDoubleMetric
import com.garterel.domainsplice.model.vrops.VROpsDoubleProperty
import com.garterel.domainsplice.model.vrops.VROpsMetric
import com.garterel.domainsplice.model.vrops.VROpsProperty
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.VROpsStringMetric
import com.garterel.domainsplice.model.vrops.VROpsStringProperty
import com.garterel.domainsplice.model.vrops.getVROpsResources
import com.garterel.pendant.JsonException
import com.garterel.pendant.MissingKeyException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode
import com.vmware.vrops.logging.AdapterLoggerFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * The maximum number of VROps resources to query properties/metrics for in one request.
 */
private const val VROPS_RESOURCE_CHUNK_SIZE = 1000
/**
 * This method should be used for preparing for a CMDB sync operation. It will get APDO ServiceNow CIs that match
 * the classes defined in the CMDB Sync Configuration and get VROps resources that contribute to APDO vROps Types
 * that will be synced to that class.
 *
 * vCenters with a missing "VMEntityVCID" identifier are logged, and the ServiceNow CI queries are filtered by the
 * remaining vCenter UUIDs.
 *
 * @param statisticGroup The group to report statistics to about the total found resources in the retrieval
 * @param cmdbSyncConfiguration The configuration of CMDB Syncing
 * @param serviceNowClient The ServiceNow client used to get ServiceNow CIs
 * @param vROpsClient The VROps client used to get VROps Resources
 * @param loggerFactory The logger factory
 */
suspend fun CoroutineScope.retrieveResourcesForCmdbSync(
    statisticGroup: StatisticManager.TimedStatisticGroup,
    cmdbSyncConfiguration: CmdbSyncConfiguration,
    serviceNowClient: ServiceNowClient,
    vROpsClient: VROpsClient,
    loggerFactory: AdapterLoggerFactory?
): CmdbSyncResourceRetrievalResult {
    // The logger factory may be null, and makeLogger is called on it anyway.
    val logger = loggerFactory.makeLogger("retrieveResourcesForCmdbSync")

    //Get the UUIDs of vCenters with a non-blank identifier, used to filter the ServiceNow queries
    val vCenterUuids: List<String> = getVcenterUuids(vROpsClient, logger)

    //Start both retrievals concurrently
    val asyncVROpsResourcesByType =
        getVROpsResourcesByTypeForCmdbSyncAsync(cmdbSyncConfiguration, vROpsClient, loggerFactory)
    // The vCenter UUIDs must be known before this starts, because the CI queries are filtered by
    // them.
    val asyncServiceNowCisByClass =
        getServiceNowResourcesByClassForCmdbSyncAsync(cmdbSyncConfiguration, serviceNowClient, loggerFactory, vCenterUuids)

    //Await both retrievals
    val vROpsResourcesByType = asyncVROpsResourcesByType.await()
    // Both retrievals run concurrently. Awaiting one that failed rethrows its exception here,
    // before any statistics are reported.
    val serviceNowCisByType = asyncServiceNowCisByClass.await()

    //Report the total number of vROps and ServiceNow records found as statistics
    statisticGroup.createStats(serviceNowCisByType, statPostfix = "For CMDB Sync", vROpsResourcesByType = vROpsResourcesByType)

    return CmdbSyncResourceRetrievalResult(cmdbSyncConfiguration, vROpsResourcesByType, serviceNowCisByType)
}

/**
 * This method should be used for preparing for an Alerts and Groups sync operation. It will get APDO ServiceNow
 * CIs that are configured from the resource type configuration or CMDB sync configuration. It will also get VROps
 * resources corresponding to the types defined in the resource type configuration or sync adapter kind
 * configurations that contribute to Alerts and Resource Groups.
 *
 * vCenters with a missing "VMEntityVCID" identifier are logged, and the ServiceNow CI queries are filtered by the
 * remaining vCenter UUIDs.
 *
 * @param statisticGroup The group to report statistics to about the total found resources in the retrieval
 * @param domainSpliceConfiguration The APDO Configuration
 * @param serviceNowClient The ServiceNow client used to get ServiceNow CIs
 * @param vROpsClient The VROps client used to get VROps Resources
 * @param loggerFactory The logger factory
 */
suspend fun CoroutineScope.retrieveResourcesForAlertsAndGroups(
    statisticGroup: StatisticManager.TimedStatisticGroup,
    domainSpliceConfiguration: DomainSpliceConfiguration,
    serviceNowClient: ServiceNowClient,
    vROpsClient: VROpsClient,
    loggerFactory: AdapterLoggerFactory?
): Pair<Map<ServiceNowResourceType, List<ServiceNowResource>>, Map<VROpsResourceType, List<VROpsResource>>> {
    val logger = loggerFactory.makeLogger("retrieveResourcesForAlertsAndGroups")
    // With neither alerting nor resource types configured, nothing is fetched, including the
    // vCenter lookup.
    if (domainSpliceConfiguration.alertingConfigs.isEmpty() && domainSpliceConfiguration.resourceTypes.isEmpty()) {
        return Pair(emptyMap(), emptyMap())
    }

    //Get the UUIDs of vCenters with a non-blank identifier, used to filter the ServiceNow queries
    val vCenterUuids: List<String> = getVcenterUuids(vROpsClient, logger)

    //Start both retrievals concurrently
    val asyncVROpsResourcesByType =
        getVROpsResourcesByTypeForGroupAndAlertsAsync(domainSpliceConfiguration, vROpsClient, loggerFactory)
    val asyncServiceNowCisByClass =
        getServiceNowResourcesByClassForGroupAndAlertsAsync(domainSpliceConfiguration, serviceNowClient, loggerFactory, vCenterUuids)

    //Load CIs and vROps Resources from ServiceNow and vROps with properties and metrics added on
    val vROpsResourcesByType = asyncVROpsResourcesByType.await()
    val serviceNowCisByClass = asyncServiceNowCisByClass.await()

    //Report the total number of vROps and ServiceNow records found as statistics
    statisticGroup.createStats(serviceNowCisByClass, statPostfix = "For Alert and Group Sync", vROpsResourcesByType = vROpsResourcesByType)
    return serviceNowCisByClass to vROpsResourcesByType
}

/**
 * Method for updating APDO statistics about the total number of VROps and ServiceNow records retrieved per type.
 *
 * @param serviceNowCisByType The mapping of returned ServiceNow CIs by APDO ServiceNow Resource Type.
 * @param vROpsResourcesByType The mapping of returned vROps Resources by resource type.
 * @param statPostfix A postfix to append to all stat identifiers
 */
private fun StatisticManager.TimedStatisticGroup.createStats(
    serviceNowCisByType: Map<ServiceNowResourceType, List<ServiceNowResource>>,
    statPostfix: String,
    vROpsResourcesByType: Map<VROpsResourceType, List<VROpsResource>>
) {
    // One statistic is created per type, named from the type's string form, the word "CIs" or
    // "Resources" and the postfix. Types with zero results still get a statistic of 0.
    serviceNowCisByType
        .forEach { (ciClass, ciList) ->
            withStatistics(
                Statistic("$ciClass CIs Found $statPostfix", ciList.size, listOf("Resource", "ServiceNow"))
            )
        }
    vROpsResourcesByType
        .forEach { (resourceType, resourceList) ->
            withStatistics(
                Statistic("$resourceType Resources Found $statPostfix", resourceList.size, listOf("Resource", "vROps"))
            )
        }
}

/**
 * This method will get the non-blank "VMEntityVCID" identifiers of all vCenter adapter instances.
 *
 * vCenters with a missing or blank "VMEntityVCID" value are logged.
 *
 * @param vROpsClient The client to use in order to get vCenters
 * @param logger The logger used to log missing vCenters
 */
private suspend fun getVcenterUuids(
    vROpsClient: VROpsClient,
    logger: SimpleLogger
): List<String> {
    // vCenter adapter instances carry the "VMEntityVCID" identifier used for CI filtering.
    val vCenterType = VROpsResourceType(adapterKind = "VMWARE", resourceKind = "VMwareAdapter Instance")

    //Get all instances of type
    val vCenterResources = vROpsClient.getResources(vCenterType).getVROpsResources(logger)

    // A vCenter without the identifier, or with a blank one, is dropped here and reported by name
    // below. The two lists are disjoint.
    val vCenterUuids = vCenterResources
        .mapNotNull { vCenter ->
            vCenter.getIdentifierValue("VMEntityVCID")
        }
        .filter { uuid ->
            uuid.isNotBlank()
        }

    val blankResources = vCenterResources
        .filter { vCenter ->
            val identifierValue = vCenter.getIdentifierValue("VMEntityVCID")
            // This repeats the same test used to build vCenterUuids, so every vCenter lands in
            // exactly one of the two lists.
            identifierValue == null || identifierValue.isBlank()
        }
        .map { it.name }
    if (blankResources.isNotEmpty()) {
        logger.warn(
            "The following vCenter Adapters have an empty 'VMEntityVCID' identifier: $blankResources." +
                    " Since this identifier is required, these vCenters and all resources under them cannot be synced to the CMDB."
        )
    }

    return vCenterUuids
}

/**
 * This method will get APDO VROps Resources that contribute to the vROps Types defined in the CMDB Sync Configuration's
 * configured Sync Classes. Additional data such as properties and metrics needed for syncing will be included in these
 * Resources before returning and the total list will be returned keyed by Resource Type.
 *
 * @param cmdbSyncConfiguration The configuration of the CMDB Sync
 * @param vROpsClient The client to use in vROps calls
 * @param loggerFactory The logger factory for logging
 */
private fun CoroutineScope.getVROpsResourcesByTypeForCmdbSyncAsync(
    cmdbSyncConfiguration: CmdbSyncConfiguration,
    vROpsClient: VROpsClient,
    loggerFactory: AdapterLoggerFactory?
): Deferred<Map<VROpsResourceType, List<VROpsResource>>> = async {
    val logger = loggerFactory.makeLogger("getVROpsResourcesByTypeForCmdbSyncAsync")
    // This scope is built from the context of this async, so each child request belongs to its
    // job. A failing child cancels the whole retrieval, and the deferred cannot complete while any
    // child is still running.
    val currentScope = CoroutineScope(kotlinx.coroutines.currentCoroutineContext())
    //Request the resources of all types concurrently
    val asyncVROpsResourceByTypeResults = cmdbSyncConfiguration.syncClassesByVROpsType.keys
        .map { vROpsType ->
            currentScope.async(CoroutineName("Get Aria Operations Resources For CMDB Sync")) {
                vROpsType to vROpsClient.getResources(vROpsType).getVROpsResources(logger)
            }
        }
    //Parse vROps Resources
    val vROpsResourcesByType = asyncVROpsResourceByTypeResults.associate { result ->
        result.await()
    }

    //Add requested properties and metrics to resources
    vROpsResourcesByType.forEach { (vROpsType, vROpsResources) ->
        val ciSyncClasses = cmdbSyncConfiguration.syncClassesByVROpsType[vROpsType] ?: return@forEach
        vROpsResources
            //Split input into workable chunks
            .chunked(VROPS_RESOURCE_CHUNK_SIZE)
            .forEach { chunkedResourcesList ->
                val resourceToPropertiesAsync = async(CoroutineName("Get Properties for Resources for CMDB Sync")) {
                    getPropertiesForResources(
                        ciSyncClasses,
                        cmdbSyncConfiguration,
                        null,
                        vROpsClient,
                        chunkedResourcesList,
                        logger
                    )
                }
                val resourceToMetricsAsync = async(CoroutineName("Get Metrics for Resources for CMDB Sync")) {
                    getMetricsForResources(
                        ciSyncClasses,
                        cmdbSyncConfiguration,
                        vROpsClient,
                        chunkedResourcesList,
                        logger
                    )
                }
                val resourceToPropertiesMap = resourceToPropertiesAsync.await()
                val resourceToMetricsMap = resourceToMetricsAsync.await()

                // Resources are updated in place, and those missing from a response get empty
                // lists. The map returned below therefore holds the same lists, now populated.
                chunkedResourcesList.forEach { resourceToAddToMetrics ->
                    resourceToAddToMetrics.addExistingProperties(resourceToPropertiesMap[resourceToAddToMetrics.uuid] ?: emptyList())
                    resourceToAddToMetrics.addExistingMetrics(resourceToMetricsMap[resourceToAddToMetrics.uuid] ?: emptyList())
                }
            }
    }

    return@async vROpsResourcesByType
}

/**
 * This method will get APDO VROps Resources that contribute to the vROps Types defined in the Resource Type
 * Configurations or CMDB Sync Configuration's Configured Sync Classes (if a resource sync is configured).
 * Additional data such as properties and metrics needed for syncing will be included in these Resources
 * before returning and the total list will be returned keyed by Resource Type.
 *
 * @param domainSpliceConfiguration The configuration of APDO
 * @param vROpsClient The client to use in vROps calls
 * @param loggerFactory The logger factory for logging
 */
private fun CoroutineScope.getVROpsResourcesByTypeForGroupAndAlertsAsync(
    domainSpliceConfiguration: DomainSpliceConfiguration,
    vROpsClient: VROpsClient,
    loggerFactory: AdapterLoggerFactory?
): Deferred<Map<VROpsResourceType, List<VROpsResource>>> = async {
    val logger = loggerFactory.makeLogger("getVROpsResourcesByTypeForGroupAndAlertsAsync")
    val cmdbSyncConfiguration = domainSpliceConfiguration.cmdbSyncConfiguration
    val syncClassesByVROpsType = cmdbSyncConfiguration?.syncClassesByVROpsType ?: emptyMap()

    val configurationsByVROpsType = domainSpliceConfiguration.resourceTypes.associateBy { it.vROps.type }
    // Sync-class types are added only when alerting is configured and a CMDB sync configuration
    // exists. toSet keeps a type that appears in both sources from being requested twice.
    val allTypes = (configurationsByVROpsType.keys + ((if (domainSpliceConfiguration.alertingConfigs.isNotEmpty() && domainSpliceConfiguration.cmdbSyncConfiguration != null) syncClassesByVROpsType.keys else emptySet()))).toSet()

    val currentScope = CoroutineScope(kotlinx.coroutines.currentCoroutineContext())

    //Request the resources of all types concurrently
    val vROpsResourcesByType = allTypes
        //Parse vROps Resources
        .map { vROpsType ->
        currentScope.async(CoroutineName("Get Aria Operations Resources For Resource Groups and Alerts")) {
            vROpsType to vROpsClient.getResources(vROpsType).getVROpsResources(logger)
        }
    }.associate { result ->
        result.await()
    }

    //Add requested properties and metrics to resources
    allTypes.forEach { vROpsType ->
        val vROpsResources = vROpsResourcesByType.get(vROpsType) ?: return@forEach

        //Split input into workable chunks
        vROpsResources.chunked(VROPS_RESOURCE_CHUNK_SIZE).forEach { chunkedResourcesList ->
            val resourceToPropertiesAsync = async(CoroutineName("Get Properties for Resources")) {
                getPropertiesForResources(
                    syncClassesByVROpsType[vROpsType],
                    cmdbSyncConfiguration,
                    configurationsByVROpsType[vROpsType],
                    vROpsClient,
                    chunkedResourcesList,
                    logger
                )
            }
            val resourceToMetricsAsync = async(CoroutineName("Get Metrics for Resources")) {
                getMetricsForResources(
                    syncClassesByVROpsType[vROpsType],
                    cmdbSyncConfiguration,
                    vROpsClient,
                    chunkedResourcesList,
                    logger
                )
            }
            val resourceToPropertiesMap = resourceToPropertiesAsync.await()
            val resourceToMetricsMap = resourceToMetricsAsync.await()

            chunkedResourcesList.forEach { resourceToAddToMetrics ->
                resourceToAddToMetrics.addExistingProperties(resourceToPropertiesMap[resourceToAddToMetrics.uuid] ?: emptyList())
                resourceToAddToMetrics.addExistingMetrics(resourceToMetricsMap[resourceToAddToMetrics.uuid] ?: emptyList())
            }
        }
    }

    return@async vROpsResourcesByType
}

/**
 * This method will request given properties from vROps for a List of resources. The properties will be returned
 * in a Map keyed by Resource UUID.
 *
 * @param syncClasses The list of classes to get properties for if configured
 * @param syncConfiguration The APDO configuration, required for CMDB Sync properties
 * @param typeConfiguration The configuration for this Resource type to get properties for
 * @param vROpsClient The client to use for making vROps requests
 * @param resources The VROps Resources to get properties for
 * @param logger The logger used to log information
 */
internal suspend fun getPropertiesForResources(
    syncClasses: List<AbstractCmdbCiSyncClass>?,
    syncConfiguration: CmdbSyncConfiguration?,
    typeConfiguration: ResourceTypeConfiguration?,
    vROpsClient: VROpsClient,
    resources: List<VROpsResource>,
    logger: SimpleLogger
): Map<String, List<VROpsProperty>> {
    //Get all properties required for configured fields
    val propertiesToRetrieve = (typeConfiguration?.identifierMapping
        ?.filter { identifierMapping ->
            identifierMapping.vropsId.type == ResourceMatchType.PROPERTY
        }
        ?.map { identifierMapping ->
            identifierMapping.vropsId.field
        }
        ?.toSet() ?: (syncConfiguration
        ?.let {
            // The elvis binds after the plus, so sync-class columns and additional properties are
            // requested only when typeConfiguration or its identifierMapping is null. When a type
            // configuration is given, only its identifier-mapping properties are requested.
            syncClasses
                ?.flatMap { syncClass -> syncClass.columns }
                ?.filter { column ->
                    column.vropsDataType == FieldDataType.PROPERTY
                }
                ?.map { column ->
                    column.vropsFieldCondition.invoke(syncConfiguration)
                }
                ?.toSet()
        } ?: setOf()) + syncClasses
        ?.flatMap { syncClass ->
            syncClass.additionalVROpsPropertiesToCollect
        }.orEmpty())

    // No request is made when nothing is configured to be fetched.
    if (propertiesToRetrieve.isEmpty()) {
        return emptyMap()
    }

    //Get properties response
    val propertiesResponse = try {
        // A JsonException from the request yields an empty map, so every resource in the chunk
        // gets no properties. Other exceptions propagate and fail the retrieval.
        vROpsClient.getPropertiesForResources(resources, propertiesToRetrieve)
    } catch (ex: JsonException) {
        logger.debug("Caught JSON Exception parsing resource properties", ex)
        return emptyMap()
    }

    //Separate Property values by Uuid to be returned in a map
    return try {
        propertiesResponse.associatePropertiesToUuids(logger)
    } catch (ex: JsonException) {
        logger.debug("Caught JSON Exception parsing resource properties", ex)
        emptyMap()
    }
}

/**
 * This method will associate properties to Resource UUIDs from the ObjectNode response from getPropertiesForResources.
 *
 * @param logger The logger to log information to
 */
fun ObjectNode.associatePropertiesToUuids(logger: SimpleLogger?): Map<String, List<VROpsProperty>> {
    return this
        .asDocumentRoot()
        .dig("values")
        .asJsonArray()
        .mapNotNull { resourcePropertyResponse ->
            //Get identifier for resource
            try {
                val resourceResponse = resourcePropertyResponse.asJsonObject()
                val resourceUuid = resourceResponse
                    .dig("resourceId")
                    .asString()

                //Get property list for resource
                val resourceProps = resourceResponse
                    .dig("property-contents", "property-content")
                    .asJsonArray()
                    .mapNotNull { propertyValue ->
                        val statDto = propertyValue.asJsonObject()
                        //Get property information
                        try {
                            val propertyName = statDto
                                .dig("statKey")
                                .asString()

                            //See if this is a String property
                            try {
                                // The string form is tried first. A missing "values" key falls
                                // through to the numeric "data" branch. A present but empty
                                // "values" array drops the property without trying "data". The
                                // last array element is the value kept.
                                val stringValue = statDto
                                    .dig("values")
                                    .asJsonArray()
                                    .lastOrNull()
                                    ?.asString() ?: return@mapNotNull null
                                return@mapNotNull VROpsStringProperty(
                                    propertyName,
                                    stringValue
                                )
                            } catch (ex: MissingKeyException) {
                                //DO NOT EXCEPT. CHECK NUMBER PROPERTY
                            }

                            //Get Value and create propertyDto
                            val doubleValue = statDto
                                .dig("data")
                                .asJsonArray()
                                .lastOrNull()
                                ?.asFloat() ?: return@mapNotNull null
                            return@mapNotNull VROpsDoubleProperty(
                                propertyName,
                                doubleValue.toDouble()
                            )
                        } catch (ex: JsonException) {
                            //Non-property data returned - NOT AN EXCEPTION
                            logger?.debug("Caught JSON Exception parsing resource property value", ex)
                            return@mapNotNull null
                        }
                    }

                // If two entries share a resourceId, toMap keeps only the last one's properties.
                return@mapNotNull resourceUuid to resourceProps
            } catch (ex: JsonException) {
                //Non-resource data returned - NOT AN EXCEPTION
                logger?.debug("Caught JSON Exception parsing resource properties", ex)
                return@mapNotNull null
            }
        }
        .toMap()
}

/**
 * This method will request given metrics from vROps for a List of resources. The metrics will be returned
 * in a Map keyed by Resource UUID.
 *
 * @param ciSyncClasses The list of classes to collect metrics for if configured
 * @param syncConfiguration The APDO configuration, required for CMDB Sync metrics
 * @param resources The VROps Resources to get metrics for
 * @param logger The logger to log information to
 */
internal suspend fun getMetricsForResources(
    ciSyncClasses: List<AbstractCmdbCiSyncClass>?,
    syncConfiguration: CmdbSyncConfiguration?,
    vROpsClient: VROpsClient,
    resources: List<VROpsResource>,
    logger: SimpleLogger
): Map<String, List<VROpsMetric>> {
    //Get all metrics required for configured fields
    val columns = ciSyncClasses?.flatMap { ciSyncClass ->
        ciSyncClass.columns
    }.orEmpty()
    // Metrics come only from sync-class columns. Without a CMDB sync configuration, no metric
    // request is made and every resource gets an empty metric list.
    val metricsToRetrieve = syncConfiguration
        ?.let {
            columns
                .filter { column ->
                    column.vropsDataType == FieldDataType.METRIC
                }
                .map { column ->
                    column.vropsFieldCondition.invoke(syncConfiguration)
                }
        }
        ?: return emptyMap()

    if (metricsToRetrieve.isEmpty()) {
        return emptyMap()
    }

    //Get metrics response
    val metricsResponse = try {
        vROpsClient.getMetricsForResources(resources, metricsToRetrieve)
    } catch (ex: JsonException) {
        logger.debug("Caught JSON Exception parsing resource metrics", ex)
        return emptyMap()
    }

    //Separate Metric values by Uuid to be returned in a map
    return try {
        metricsResponse.asDocumentRoot()
            .dig("values")
            .asJsonArray()
            .mapNotNull { resourceMetricResponse ->
                //Get identifier for resource
                try {
                    val resourceResponse = resourceMetricResponse.asJsonObject()
                    val resourceUuid = resourceResponse.dig("resourceId")
                        .asString()

                    //Get metric list for resource
                    val resourceProps = resourceResponse.dig("stat-list", "stat")
                        .asJsonArray()
                        .map { metricValue -> metricValue.asJsonObject() }
                        .mapNotNull { statDto ->
                            //Get metric information
                            try {
                                // The metric key is nested under "statKey"/"key", while property
                                // names are read directly from "statKey".
                                val statKey = statDto.dig("statKey", "key").asString()

                                //See if this is a number metric
                                try {
                                    // Metrics check the reverse order from properties: numeric
                                    // "data" first, then string "values". An empty "data" array
                                    // drops the metric without trying "values".
                                    val value = statDto.dig("data")
                                        .asJsonArray()
                                        .lastOrNull()
                                        ?.asFloat() ?: return@mapNotNull null
                                    return@mapNotNull VROpsDoubleMetric(
                                        statKey,
                                        value.toDouble()
                                    )
                                } catch (ex: MissingKeyException) {
                                    //DO NOT EXCEPT. CHECK STRING TYPE
                                }

                                //Get Value and create metricDto
                                val value = statDto.dig("values")
                                    .asJsonArray()
                                    .lastOrNull()
                                    ?.asString() ?: return@mapNotNull null

                                return@mapNotNull VROpsStringMetric(
                                    statKey,
                                    value
                                )
                            } catch (ex: JsonException) {
                                //Non-metric data returned - NOT AN EXCEPTION
                                logger.debug("Caught JSON Exception parsing resource metric value", ex)
                                return@mapNotNull null
                            }
                        }

                    return@mapNotNull resourceUuid to resourceProps
                } catch (ex: JsonException) {
                    //Non-resource data returned - NOT AN EXCEPTION
                    logger.debug("Caught JSON Exception parsing resource metrics", ex)
                    return@mapNotNull null
                }
            }
            .toMap()
    } catch (ex: JsonException) {
        logger.debug("Caught JSON Exception parsing resource metrics", ex)
        emptyMap()
    }
}

/**
 * This method will get ServiceNow CIs for configured types in CMDB Sync Configuration Classes.
 * The ServiceNow CIs will be returned keyed by APDO Service Now Type.
 *
 * @param cmdbSyncConfiguration The APDO configuration for CMDB Syncing
 * @param serviceNowClient The client to use in ServiceNow requests
 * @param loggerFactory The logger to log information to
 * @param vCenterUuids The vCenter UUIDs used to filter the CI queries
 */
private fun CoroutineScope.getServiceNowResourcesByClassForCmdbSyncAsync(
    cmdbSyncConfiguration: CmdbSyncConfiguration,
    serviceNowClient: ServiceNowClient,
    loggerFactory: AdapterLoggerFactory?,
    vCenterUuids: List<String>
): Deferred<Map<ServiceNowResourceType, List<ServiceNowResource>>> = async {
    val currentScope = CoroutineScope(kotlinx.coroutines.currentCoroutineContext())
    //Request the CIs of all sync classes concurrently
    val serviceNowParsedCiResponses = cmdbSyncConfiguration.syncClassesByServiceNowType.entries
        .map { syncClassToCi ->
            currentScope.async(CoroutineName("Get CIs for Sync Classes for CMDB Sync")) {
                //Get all CIs of that type
                getServiceNowCisForSyncClass(
                    syncClassToCi,
                    vCenterUuids,
                    serviceNowClient,
                    loggerFactory
                )
            }
        }

    //Skip sync classes without a result
    return@async serviceNowParsedCiResponses.mapNotNull { syncClassToCiResults ->
        val syncClassToCis = syncClassToCiResults.await() ?: return@mapNotNull null

        return@mapNotNull syncClassToCis
    }.toMap()
}

/**
 * This method will get ServiceNow CIs for configured types in Resource Type Configurations or CMDB Sync Configuration
 * Classes (for managed resources).
 * The ServiceNow CIs will be returned keyed by APDO Service Now Type.
 *
 * @param domainSpliceConfiguration The APDO configuration for Alerts and Groups
 * @param serviceNowClient The client to use in ServiceNow requests
 * @param loggerFactory The logger to log information to
 * @param vCenterUuids The vCenter UUIDs used to filter the CI queries
 */
private fun CoroutineScope.getServiceNowResourcesByClassForGroupAndAlertsAsync(
    domainSpliceConfiguration: DomainSpliceConfiguration,
    serviceNowClient: ServiceNowClient,
    loggerFactory: AdapterLoggerFactory?,
    vCenterUuids: List<String>
): Deferred<Map<ServiceNowResourceType, List<ServiceNowResource>>> = async {
    val cmdbSyncConfiguration = domainSpliceConfiguration.cmdbSyncConfiguration
    val currentScope = CoroutineScope(kotlinx.coroutines.currentCoroutineContext())
    //Request the CIs of all resource types concurrently
    val resourceTypeCiRequestResults = domainSpliceConfiguration.resourceTypes
        .map { resourceType ->
            currentScope.async(CoroutineName("Get CIs for Resource Types for Alerts and Groups")) {
                //Get all CIs of that type
                getServiceNowCisForResourceType(
                    resourceType,
                    cmdbSyncConfiguration,
                    serviceNowClient,
                    loggerFactory
                )
            }
        }

    // If two resource types map to the same ServiceNow type, associate keeps the last result.
    val resourceTypeCiRequestToCis = resourceTypeCiRequestResults.associate { ciListRequest ->
        val resourceTypeCiListMap = ciListRequest.await()

        //For each resource type being synced, add a corresponding tuple to the initial map
        resourceTypeCiListMap.first to resourceTypeCiListMap.second
    }

    //Get ServiceNow CI responses for Managed Resources if CMDB Sync is configured and Alerting is configured
    val asyncServiceNowParsedCiResponsesForClasses = if (domainSpliceConfiguration.alertingConfigs.isEmpty()) {
        emptyList()
    } else {
        // ServiceNow types already fetched through a resource type are skipped. This avoids a
        // second query for the same type and keeps keys unique when the two lists are merged
        // below.
        val cmdbClassesToSync = cmdbSyncConfiguration?.syncClassesByServiceNowType
            ?.filterNot { serviceNowTypeToSyncClasses ->
                resourceTypeCiRequestToCis.containsKey(serviceNowTypeToSyncClasses.key)
            } ?: emptyMap()

        cmdbClassesToSync
            .map { syncClassToCi ->
                currentScope.async(CoroutineName("Get CIs for Sync Classes for Alerts and Groups")) {
                    //Get all CIs of that type
                    getServiceNowCisForSyncClass(
                        syncClassToCi,
                        vCenterUuids,
                        serviceNowClient,
                        loggerFactory
                    )
                }
            }
    }

    //Await the sync class queries, skipping those without a result
    val serviceNowParsedCisByClass = (resourceTypeCiRequestToCis.toList() +
            asyncServiceNowParsedCiResponsesForClasses
                .mapNotNull { cmdbCiRequestDeferred ->
                    //Get CMDB CIs from configuration
                    cmdbCiRequestDeferred.await()
                })
        .toMap()

    return@async serviceNowParsedCisByClass
}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//Request Parameter Definitions
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * This method will get returned fields for ServiceNow queries for Resource Type configuration syncs. If a group is
 * configured to use the association table, that column will not be included.
 *
 * @param resourceTypeConfiguration The configuration of the Resource Type
 * @param syncClasses The classes to collect CI data for
 */
internal fun getRequestParamsForType(
    resourceTypeConfiguration: ResourceTypeConfiguration,
    syncClasses: List<AbstractCmdbCiSyncClass>?
): ReturnedFields {
    val serviceNowFields = sharedReturnedFields()

    //Add any fields required for identifier mapping, CMDB Syncing, and user-defined Properties
    resourceTypeConfiguration.identifierMapping.map { identifierMapping ->
        identifierMapping.serviceNowId.column
    }.forEach { column ->
        serviceNowFields.add(column)
    }
    resourceConfigFields(resourceTypeConfiguration).forEach { column ->
        serviceNowFields.add(column)
    }
    // toSet removes duplicate columns shared by several sync classes before they are added.
    val syncFields = syncClasses?.flatMap { syncClass -> syncClassFields(syncClass) }?.toSet()
    syncFields?.forEach { column ->
        serviceNowFields.add(column)
    }
    return serviceNowFields
}

/**
 * This method will get returned fields and vCenter UUID filters for ServiceNow queries for CMDB Sync configurations.
 *
 * @param syncClasses The CI Classes to get the POST Body Object Array parameter for
 * @param vCenterUuids The vCenter UUIDs to filter by; without any, no filter query is added
 */
internal fun getRequestParamsForCiClasses(
    syncClasses: List<AbstractCmdbCiSyncClass>,
    vCenterUuids: List<String>?
): List<RequestParameter> {
    val serviceNowFields = sharedReturnedFields()

    val syncFields = syncClasses.flatMap { syncClass -> syncClassFields(syncClass) }.toSet()
    syncFields.forEach { column ->
        serviceNowFields.add(column)
    }

    // Each vCenter-filter identifier across all sync classes becomes one OR query over every UUID.
    // For example, 2 filter identifiers and 3 UUIDs give 2 queries of 3 HasValue conditions each.
    val vcenterUuidConditions = syncClasses.flatMap { syncClass ->
        //Filter by any filterable vCenter Identifiers
        syncClass.resourceMatchIds.filter { identifier ->
            identifier.isVcenterUuidFilter
        }
    }.mapNotNull { vcenterUuidFilterer ->
        val query = Query(QuerySeparator.OR)
        // With no UUIDs known, no filter query is produced for this identifier, so the CI query is
        // not narrowed by vCenter.
        if (vCenterUuids.isNullOrEmpty()) {
            null
        } else {
            vCenterUuids.forEach { vcenterUuid ->
                query.add(HasValue(vcenterUuidFilterer.cmdbColumn, vcenterUuid))
            }
            query
        }
    }

    // Filter queries come first, followed by the returned-fields parameter.
    return vcenterUuidConditions + serviceNowFields
}

/**
 * This method will get shared/base POST Body Object Array values used across all Request Parameters for ServiceNow
 */
private fun sharedReturnedFields(): ReturnedFields {
    // These two fields are requested in every ServiceNow query, whatever else is configured.
    return ReturnedFields().apply {
        add("sys_id")
        add("sys_class_name")
    }
}

/**
 * This method will get fields from the Resource Type Configuration's group configurations (excluding those which use
 * the Association Table)
 *
 * @param resourceTypeConfiguration The Resource Type configuration to get configured fields for
 */
private fun resourceConfigFields(resourceTypeConfiguration: ResourceTypeConfiguration): List<String> {
    // Columns for groups using the association table are left out of the returned fields.
    return resourceTypeConfiguration.groupConfigurations.mapNotNull { resourceConfig ->
        resourceConfig.serviceNowColumn.takeIf {
            //Ignore those using the Assoc Table
            !resourceConfig.useAssocTable
        }
    }
}

/**
 * This method will get all ServiceNow fields from a CMDB Sync Class's Columns
 */
private fun syncClassFields(syncClass: AbstractCmdbCiSyncClass): List<String> {
    // Every sync-class column is returned, whatever its vROps data type.
    return syncClass.columns.map { column -> column.cmdbColumn }
}
