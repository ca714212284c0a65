/*
 * Turns Aria Operations resource JSON into VROpsResource objects, then into ServiceNow column
 * lists and match IDs. fromJson reads identifiers, uuid, name, type and status states. It returns
 * null when the identifiers, uuid or type can't be read, and uses "UNNAMED" when only the name is
 * missing. Existing properties and metrics are loaded separately through addExistingProperties and
 * addExistingMetrics, keyed by field key. getFieldForResourceMatchType looks only at those maps,
 * so they must be filled before toServiceNowResource or createResourceMatchId can resolve PROPERTY
 * or METRIC fields. The properties and metrics exposed through IVROpsResource are a separate
 * pending set and are never used for matching.
 */
package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.FieldDataType
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.helper.createMatchId
import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.model.servicenow.SendableNewServiceNowResource
import com.garterel.domainsplice.model.servicenow.ServiceNowColumn
import com.garterel.pendant.JsonObject
import com.garterel.pendant.JsonValue

/**
 * Helper extension function on ObjectNode to pull out Resource Type data
 */
fun ObjectNode.getVROpsResourceType() : VROpsResourceType {
    // Wraps the node so the pendant dig and as* accessors can read it.
    val document = this.asDocumentRoot()

    // The type comes from the first entry of resourceList only; later entries are never checked
    // against it.
    val resourceList = document.dig("resourceList").asJsonArray()
    val adapterKind = resourceList.first().asJsonObject().dig("resourceKey", "adapterKindKey").asString()
    val resourceKind = resourceList.first().asJsonObject().dig("resourceKey", "resourceKindKey").asString()

    return VROpsResourceType(adapterKind, resourceKind)
}

/**
 * Helper extension function on ObjectNode to pull out resource data returned from the Aria Operations API
 */
fun ObjectNode.getVROpsResources(logger: SimpleLogger? = null) : List<VROpsResource> {
    val document = this.asDocumentRoot()

    // A JsonException from one resource drops only that resource, and so does a null from
    // fromJson. A missing resourceList is not caught here, so its exception reaches the caller.
    return document.dig("resourceList").asJsonArray().mapNotNull {
        try {
            VROpsResource.fromJson(it, logger)
        } catch (ex: JsonException) {
            logger?.warnAndDebug("Resource from Aria Operations is not a valid json object. ${ex.localizedMessage}", ex)
            null
        }
    }
}

/**
 * Equality is by uuid alone, so two instances with the same uuid compare equal even when their
 * names or states differ.
 */
data class VROpsResource(
    val type: VROpsResourceType,
    override val uuid: String,
    override val name: String,
    val identifiers: Collection<VROpsIdentifier>,
    val states: List<VROpsStatusState>) : IVROpsResource {

    /**
     * Pending properties and metrics live in sets, so adding an equal item twice keeps one copy.
     * What counts as equal depends on the field classes' own equals.
     */
    private val propertiesToAdd = mutableSetOf<VROpsProperty>()
    private val metricsToAdd = mutableSetOf<VROpsMetric>()
    val existingProperties: Map<String, VROpsProperty>
        get() = existingPropertyMap
    val existingMetrics: Map<String, VROpsMetric>
        get() = existingMetricMap

    /**
     * An empty state list counts as existing; only a NOT_EXISTING report from some adapter makes
     * this false.
     */
    fun exists() = states.none { it.resourceState == VROpsStatusState.State.NOT_EXISTING }

    /**
     * Maps keyed by field key. A later add with the same key replaces the earlier entry.
     */
    private val existingPropertyMap = mutableMapOf<String, VROpsProperty>()
    private val existingMetricMap = mutableMapOf<String, VROpsMetric>()

    fun addExistingProperties(properties: Collection<VROpsProperty>) {
        // Within a single call, associateBy keeps the last item for a duplicated key.
        existingPropertyMap.putAll(properties.associateBy { it.key })
    }

    fun addExistingMetrics(metrics: Collection<VROpsMetric>) {
        existingMetricMap.putAll(metrics.associateBy { it.key })
    }

    /**
     * Returns only the pending set, not the properties loaded through addExistingProperties.
     */
    override val properties: Collection<VROpsProperty> get() = propertiesToAdd

    override fun addProperties(properties: Collection<VROpsProperty>) {
        propertiesToAdd.addAll(properties)
    }

    fun addProperty(property: VROpsProperty) {
        propertiesToAdd.add(property)
    }

    override val metrics: Collection<VROpsMetric> get() = metricsToAdd

    override fun addMetrics(metrics: Collection<VROpsMetric>) {
        metricsToAdd.addAll(metrics)
    }

    override fun toString() = "$type: $name"

    /**
     * Returns null when no identifier has that key, which includes a null name.
     */
    fun getIdentifierValue(identifierName: String?) =
        identifiers.firstOrNull { it.key == identifierName }?.stringValue

    /**
     * Only the columns whose field resolves are kept, and every result ends with
     * operational_status. Example: a NOT_EXISTING resource with columns name, ip (a CMDB
     * identifier) and cpu keeps only name and ip, then adds operational_status "6".
     */
    internal fun toServiceNowResource(syncClass: AbstractCmdbCiSyncClass, syncConfiguration: CmdbSyncConfiguration): SendableNewServiceNowResource {
        val columns = if (exists()) {
            syncClass.columns
        } else {
            // A resource that no longer exists sends just its identifying columns and name, enough
            // to find and retire the record.
            syncClass.columns.filter { it.isCmdbIdentifier || it.cmdbColumn == "name" }
        }.mapNotNull { column ->
            val fieldForResourceMatchType = getFieldForResourceMatchType(
                column.vropsDataType,
                column.vropsFieldCondition(syncConfiguration)
            ) ?: return@mapNotNull null
            // The conversion is chosen by the value's type. Numeric conversions act only on
            // numbers and string conversions only on strings; any other pairing passes the value
            // through unchanged.
            val convertedValue = if (column.conversion != null) {
                fieldForResourceMatchType.fieldValue.applyConversion(column.conversion)
            } else {
                fieldForResourceMatchType.stringValue
            }
            ServiceNowColumn(column.cmdbColumn, convertedValue)
        }.toMutableList()

        // 1 is sent for existing resources and 6 for resources that no longer exist.
        val operationalStatus = if (exists()) OPERATIONAL_STATUS_OPERATIONAL else OPERATIONAL_STATUS_RETIRED
        columns.add(ServiceNowColumn("operational_status", operationalStatus.toString()))
        return SendableNewServiceNowResource(columns)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is VROpsResource) {
            return false
        }

        return other.uuid == this.uuid
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + uuid.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + identifiers.hashCode()
        result = 31 * result + states.hashCode()
        return result
    }

    /**
     * For PROPERTY, METRIC and IDENTIFIER, field is a lookup key and an unknown key gives null.
     * NAME and UUID ignore field. STATIC_STRING returns field itself as the value. The when has no
     * else branch, so adding a FieldDataType value requires a branch here.
     */
    fun getFieldForResourceMatchType(dataType: FieldDataType, field: String): VROpsField? {
        return when (dataType) {
            FieldDataType.PROPERTY -> existingPropertyMap[field]
            FieldDataType.METRIC -> existingMetricMap[field]
            FieldDataType.IDENTIFIER -> identifiers.firstOrNull { it.key == field }
            FieldDataType.NAME -> VROpsName(name)
            FieldDataType.UUID -> VROpsUUID(uuid)
            FieldDataType.STATIC_STRING -> VROpsStaticString(field)
        }
    }

    fun logResource(): String{
       return "${this.type.adapterKind} ${this.type.resourceKind}: ${this.name}"
    }

    /**
     * Pairs are collected in identifierMapping order, each as (ServiceNow column, value). A single
     * null or blank value aborts with null, so a partial match ID is never built. Example: mapping
     * [ip -> IP identifier, name -> NAME] with no IP identifier logs a warning and returns null.
     * An empty mapping passes an empty list to createMatchId.
     */
    fun createResourceMatchId(resourceTypeConfiguration: ResourceTypeConfiguration, logger: SimpleLogger?): String? {
        val pairList = mutableListOf<Pair<String, String>>() // Setting up pairs to pass to create match id
        for (identifierColumn in resourceTypeConfiguration.identifierMapping){

            // Get values
            val columnToRetrieve = identifierColumn.vropsId.field
            val columnValue = this.getFieldForResourceMatchType(
                identifierColumn.vropsId.type.dataType,
                columnToRetrieve
            )?.stringValue

            // Check for blank/null match id columns
            if (columnValue.isNullOrBlank()){
                logger?.warn("Could not get identifier ${identifierColumn.vropsId.type.dataType} $columnToRetrieve from VROpsResource. This will affect resource matching.")
                return null
            }
            // Add gotten value as a pair to pairList
            pairList.add(Pair(identifierColumn.serviceNowId.column, columnValue))
        }
        return createMatchId(pairList)
    }

    /**
     * Values written to the operational_status column by toServiceNowResource.
     */
    companion object {
        private const val OPERATIONAL_STATUS_OPERATIONAL = 1
        private const val OPERATIONAL_STATUS_RETIRED = 6

        /**
         * asJsonObject is called outside any try, so a non-object entry throws to the caller;
         * getVROpsResources catches that as a JsonException.
         */
        fun fromJson(vROpsResource: JsonValue, logger: SimpleLogger?): VROpsResource? {
            return fromJson(vROpsResource.asJsonObject(), logger)
        }

        fun fromJson(vROpsResource: JsonObject, logger: SimpleLogger?): VROpsResource? {
            val identifiers: List<VROpsIdentifier>
            try {
                // An identifier that fails to parse is logged and dropped. The resource itself is
                // skipped only when the resourceIdentifiers array can't be read.
                identifiers = vROpsResource.dig("resourceKey", "resourceIdentifiers").asJsonArray().mapNotNull { jsonValue ->
                    try {
                        val identifierJson = jsonValue.asJsonObject()
                        val name = identifierJson.dig("identifierType", "name").asString()
                        val dataType = identifierJson.dig("identifierType", "dataType").asString()
                        val isPartOfUniqueness = identifierJson.dig("identifierType", "isPartOfUniqueness").asBoolean()
                        val value = identifierJson.dig("value").asString()
                        VROpsIdentifier(name, VROpsIdentifier.DataType.valueOf(dataType), isPartOfUniqueness, value)
                    } catch (e: JsonException) {
                        logger?.warnAndDebug(
                                "Could not parse an identifier ${jsonValue.toJson()} from Aria Operations resource: ${e.message}",
                                e
                        )
                        null
                    }
                }
            } catch (e: JsonException) {
                logger?.warnAndDebug(
                        "Could not parse resource identifiers from json ${vROpsResource.toJson()}." +
                                " Skipping resource: ${e.message}",
                        e
                )
                return null
            }

            // The uuid comes from the top-level identifier field, not from resourceKey.
            val uuid = try {
                parseUuid(vROpsResource)
            } catch (e: JsonException) {
                logger?.warnAndDebug(
                        "Resource ${vROpsResource.toJson()} does not have a UUID. Skipping resource: ${e.message}",
                        e
                )
                return null
            }

            // A missing name still keeps the resource, under the name "UNNAMED".
            val name = try {
                parseName(vROpsResource)
            } catch (e: JsonException) {
                logger?.warnAndDebug(
                        "Resource ${vROpsResource.toJson()} does not have a name: ${e.message}",
                        e
                )
                "UNNAMED"
            }

            val type = try {
                parseType(vROpsResource)
            } catch (e: JsonException) {
                logger?.warnAndDebug(
                        "Resource ${vROpsResource.toJson()} does not have a type. Skipping resource: ${e.message}",
                        e
                )
                return null
            }

            // States are parsed last and never cause a skip; any failure inside parseStates
            // becomes an empty or shorter list.
            return VROpsResource(
                    type,
                    uuid,
                    name,
                    identifiers,
                    parseStates(vROpsResource, logger)
            )
        }

        private fun parseUuid(vROpsResource: JsonObject) =
            vROpsResource.dig("identifier").asString()

        private fun parseName(vROpsResource: JsonObject) =
            vROpsResource.dig("resourceKey", "name").asString()

        /**
         * When resourceStatusStates is missing the result is empty, so exists() reports true. An
         * entry missing resourceState or adapterInstanceId is dropped on its own.
         */
        private fun parseStates(vROpsResource: JsonObject, logger: SimpleLogger?): List<VROpsStatusState> {
            return try {
                vROpsResource.dig("resourceStatusStates").asJsonArray().mapNotNull { jsonValue ->
                    try {
                        val resourceState = jsonValue.asJsonObject().dig("resourceState").asString()
                        val adapterInstanceId = jsonValue.asJsonObject().dig("adapterInstanceId").asString()
                        VROpsStatusState(
                                adapterInstanceId,
                                VROpsStatusState.State.valueOf(resourceState)
                        )
                    } catch (e: JsonException) {
                        logger?.warnAndDebug(
                                "Could not parse resourceState or adapterInstanceId for resourceStatusState ${jsonValue.toJson()}: ${e.message}",
                                e
                        )
                        null
                    }
                }
            } catch (e: JsonException) {
                logger?.warnAndDebug(
                        "Could not parse resourceStatusStates for Aria Operations resource: ${e.message}",
                        e
                )

                emptyList()
            }
        }

        private fun parseType(vROpsResource: JsonObject): VROpsResourceType {
            val adapterKind = vROpsResource.dig("resourceKey", "adapterKindKey").asString()
            val resourceKind = vROpsResource.dig("resourceKey", "resourceKindKey").asString()
            return VROpsResourceType(adapterKind, resourceKind)
        }
    }
}
