/*
 * Models one ServiceNow CI read from a JSON response as its column values plus its inbound and
 * outbound relations, and decides how two such CIs compare. The companion builder turns an
 * ObjectNode into an instance and drops empty attribute values. The constructor then parses the
 * update timestamp and reads sys_id. Equality ignores a fixed set of system columns and treats
 * relation lists as unordered. When two CIs stand for the same resource, the choose methods
 * compare custom columns, inbound relations and outbound relations separately, each picking one
 * side or neither. Those picks must agree on one object or an exception is thrown, and relations
 * that the sync class defines itself are filtered out before the relation comparisons.
 */
package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbRelationship
import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * This represents an actual instance in ServiceNow, with its columns and its inbound and outbound relations.
 * This class will be used to determine if they have changed or not in the CMDB.
 */
data class ServiceNowObjectInstance (
        val columns: List<ServiceNowColumn>,
        val inboundRelations: List<ServiceNowInboundRelation>,
        val outboundRelations: List<ServiceNowOutboundRelation>,
        val logger: SimpleLogger? = null) {

    /**
     * The value is null when the sys_updated_on column is missing or its value fails to parse, so
     * isOlder treats this instance as having no timestamp.
     */
    private val updatedOn: Long? = columns.firstOrNull { it.key == SYS_UPDATED_ON }
                                            ?.let { parseTimestamp(it, logger) }
    /**
     * first throws NoSuchElementException when no column has the key sys_id, so an instance cannot
     * be built without it.
     */
    val sysId = columns.first { it.key == "sys_id" }.value.toSysId()

    /**
     * Returns true only when both timestamps are known and the other one is later. For example, a
     * value of 1000 here and 2000 on the other gives true. A missing timestamp on either side
     * gives false.
     */
    fun isOlder(other: ServiceNowObjectInstance): Boolean {
        other.updatedOn?.let { otherTimestamp ->
            updatedOn?.let { timestamp ->
                return otherTimestamp > timestamp
            }
        }
        return false
    }


    companion object {
        private const val SYS_UPDATED_ON = "sys_updated_on"
        /**
         * These columns are dropped before any column comparison, so a change to them alone never
         * makes two instances differ. sys_updated_on is listed here as well, so a newer timestamp
         * does not count as a change.
         */
        private val columnsToIgnoreDuringCompare = listOf(
            SYS_UPDATED_ON,
            "fault_count",
            "first_discovered",
            "last_discovered",
            "sys_class_path",
            "sys_id",
            "sys_updated_by",
            "sys_created_by",
            "sys_created_on",
            "sys_mod_count",
            "operational_status",
            "install_status"
        )

        /**
         * A new SimpleDateFormat is created on each call because that class is not thread-safe.
         * The value is read in the JVM default time zone, and the millisecond epoch value is
         * returned.
         */
        private fun parseTimestamp (column: ServiceNowColumn, logger: SimpleLogger?): Long? {
            val pattern = "yyyy-MM-dd HH:mm:ss"
            val simpleDateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)

            return try {
                val date = simpleDateFormat.parse(column.value)
                date.time
            } catch (e: ParseException) {
                // A parse failure is logged rather than thrown, so one bad timestamp does not stop
                // the instance from being built.
                logger?.warnAndDebug("Could not parse the date from column ${column.value} using pattern '$pattern'", e)
                null
            }
        }

        /**
         * Relations are read before the attributes, so a failure there surfaces before any column
         * parsing happens.
         */
        fun ObjectNode.serviceNowObjectInstance(logger: SimpleLogger?): ServiceNowObjectInstance {
            val inboundRelations = getInboundRelations(logger)
            val outboundRelations = getOutboundRelations(logger)
            val columns = try {
                // A missing result.attributes path, or one that is not an object, raises
                // JsonException and ends in the rethrow below.
                asDocumentRoot()
                        .dig("result", "attributes")
                        .asJsonObject()
                        .mapNotNull { (key, value) -> if (value.toString() == "\"\"") {
                            null
                        } else {
                            ServiceNowColumn(key, try {
                                // Non-string values such as numbers or nested objects make
                                // asString throw. Their raw JSON text is then kept as the column
                                // value instead.
                                value.asString()
                            } catch (e: JsonException) {
                                value.toString()
                            })
                        } }
            } catch (e: JsonException) {
                logger?.warnAndDebug("Could not parse attributes from json object instance: ${e.message}", e)
                // The JsonException is logged but not chained. Callers only get this message,
                // which states that deduplication cannot proceed.
                throw ServiceNowObjectInstanceException("Could not parse a ServiceNow json object instance. Resources cannot be deduplicated so the CMDB cannot be synced.")
            }

            return ServiceNowObjectInstance(columns, inboundRelations, outboundRelations, logger)
        }
    }

    /**
     * Columns and relations are compared as unordered collections, so two instances with the same
     * values in a different order are equal.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is ServiceNowObjectInstance) {
            return false
        }

        // Both sides are turned into sets after the ignored columns are removed. A duplicate
        // column therefore counts once, and column order does not matter.
        if(other.filterOutColumns(columnsToIgnoreDuringCompare).toSet() != this.filterOutColumns(columnsToIgnoreDuringCompare).toSet()) {
            return false
        }

        if(!this.relationsAreEqual(other.inboundRelations, this.inboundRelations)) {
            return false
        }

        if(!this.relationsAreEqual(other.outboundRelations, this.outboundRelations)) {
            return false
        }

        return true
    }

    /**
     * The two lists are matched by equalityCheckForDeletion rather than by equals. For example,
     * [a, b] and [b, a] give true, while [a, b] and [a, c] fail because c has no match.
     */
    private fun relationsAreEqual(theseRelations: List<ServiceNowRelation>, otherRelations: List<ServiceNowRelation>): Boolean {
        // Simple size check
        if(theseRelations.size != otherRelations.size) {
            return false
        }

        // Should be sure that all relations are present. As long as the size matches, and this check is true, than the lists must be identical
        return theseRelations.all {  theseRelation ->
            otherRelations.any { otherRelation -> theseRelation.equalityCheckForDeletion(otherRelation) }
        }
    }

    /**
     * The result is true when theseRelations covers every entry of otherRelations. For example,
     * theseRelations [a, b] and otherRelations [a] give true. An empty otherRelations always gives
     * true.
     */
    private fun relationsContainAll(theseRelations: List<ServiceNowRelation>, otherRelations: List<ServiceNowRelation>): Boolean {
        // Ensure that all otherRelations are found in theseRelations
        return otherRelations.all { otherRelation ->
            theseRelations.any { theseRelation -> otherRelation.equalityCheckForDeletion(theseRelation) }
        }
    }

    /**
     * Compares objects in a slightly different way. Returns true if the custom properties and custom relations are the same.
     * Ignores ServiceNow system properties as well as the properties and relations defined by the sync class
     */
    internal fun equalExceptOurPropertiesAndRelations(
            cmdbSyncConfiguration: CmdbSyncConfiguration,
            other: ServiceNowObjectInstance,
            syncClass: AbstractCmdbCiSyncClass,
            sysIdToRelationType: Map<String, String>,
            serviceNowCisBySysId: Map<String, ServiceNowResource>): Boolean {

        // Only columns that are not CMDB identifiers are ignored here. Identifier columns are
        // still compared, while every other sync-class column is skipped.
        val columnsToIgnore = syncClass.columns
                                .filterNot { it.isCmdbIdentifier }
                                .map { it.cmdbColumn } + columnsToIgnoreDuringCompare


        if(other.filterOutColumns(columnsToIgnore).toSet() != this.filterOutColumns(columnsToIgnore).toSet()) {
            return false
        }


        // The plain comparison runs first as a fast path. The filtering below runs only when the
        // full inbound lists differ.
        if(!this.relationsAreEqual(other.inboundRelations, this.inboundRelations)) {
            val internalRelationsBySnowType = syncClass.findInternalRelationshipDefsForSyncClass(cmdbSyncConfiguration)
            // Each list keeps only the relations that findInternalRelationshipDefsForSyncClass
            // does not cover. The leftover custom inbound relations are what must match.
            val filteredInboundRelations = other.inboundRelations.filterNot { this.filterInboundToOnlySysClassDefined(other.inboundRelations, sysIdToRelationType, serviceNowCisBySysId, internalRelationsBySnowType).contains(it) }
            val filteredThisInboundRelations = this.inboundRelations.filterNot { this.filterInboundToOnlySysClassDefined(this.inboundRelations, sysIdToRelationType, serviceNowCisBySysId, internalRelationsBySnowType).contains(it) }
            if(!this.relationsAreEqual(filteredInboundRelations, filteredThisInboundRelations)) {
                return false
            }
        }

        if(!this.relationsAreEqual(other.outboundRelations, this.outboundRelations)) {
            // The outbound side works the same way, except it removes relations that match a
            // relationship declared by the sync class itself.
            val filteredOutboundRelations = other.outboundRelations.filterNot { this.filterOutboundToOnlySysClassDefined(cmdbSyncConfiguration, other.outboundRelations, sysIdToRelationType, serviceNowCisBySysId, syncClass).contains(it) }
            val filteredThisOutboundRelations = this.outboundRelations.filterNot { this.filterOutboundToOnlySysClassDefined(cmdbSyncConfiguration, this.outboundRelations, sysIdToRelationType, serviceNowCisBySysId, syncClass).contains(it) }
            if(!this.relationsAreEqual(filteredOutboundRelations, filteredThisOutboundRelations)) {
                return false
            }
        }


        return true
    }

    /**
     * These values say which side a relation comparison favours. EITHER means the two sides match,
     * and ERROR means neither side covers the other.
     */
    private enum class SelectedObject {
        THIS,
        OTHER,
        EITHER,
        ERROR
    }

    /**
     * Choose either this or the other object to keep.
     *
     * If the objects differ in their relations or columns in a way that cannot be resolved, a ServiceNowObjectInstanceException will be thrown
     */
    internal fun chooseObjectWithMorePropsAndRelations(
            cmdbSyncConfiguration: CmdbSyncConfiguration,
            other: ServiceNowObjectInstance,
            syncClass: AbstractCmdbCiSyncClass,
            sysIdToRelationType: Map<String, String>,
            serviceNowCisBySysId: Map<String, ServiceNowResource>): ServiceNowObjectInstance {

        // Unlike equalExceptOurPropertiesAndRelations, every sync-class column is ignored here,
        // identifiers included, so only custom columns decide the property choice.
        val columnsToIgnore = syncClass.columns
                .map { it.cmdbColumn } + columnsToIgnoreDuringCompare

        // Choose the object with the greater number of properties
        val preObjectInstance = chooseObjectWithMoreProperties(other, columnsToIgnore, syncClass)

        // An ERROR result from either relation chooser throws inside that method, so only THIS,
        // OTHER or null reach the set below.
        val inboundObjectInstance = chooseObjectWithMoreInboundRelations(cmdbSyncConfiguration, other, syncClass, sysIdToRelationType, serviceNowCisBySysId)

        val postObjectInstance = chooseObjectWithMoreOutboundRelations(cmdbSyncConfiguration, other, sysIdToRelationType, serviceNowCisBySysId, syncClass)

        // Null results mean "no preference" and are dropped. If all three comparisons return null,
        // either object will do and this one is kept. Only a single agreed-upon object is returned.
        val selectedObjectInstances = listOf(preObjectInstance, inboundObjectInstance, postObjectInstance).filterNotNull().toSet().ifEmpty { setOf(this) }

        // All comparisons must agree on a single object
        if (selectedObjectInstances.size == 1) {
            // For example, if the property check picks other and both relation checks return null,
            // the set is {other} and other is returned. If properties pick other but outbound
            // relations pick this, the set has two members and the exception below is thrown.
            return selectedObjectInstances.first()
        } else {
            throw ServiceNowObjectInstanceException("${syncClass.resourceType.serviceNow.cmdbCiClass} CIs with sys_ids ${this.sysId} and ${other.sysId} represent the same Aria Operations resource, but have different relations and/or properties from one another. Cannot determine which is correct and thus perform CMDB Sync.")
        }
    }

    private fun chooseObjectWithMoreOutboundRelations(
            syncConfiguration: CmdbSyncConfiguration,
            otherObject: ServiceNowObjectInstance,
            sysIdToRelation: Map<String, String>,
            ciBySysId: Map<String, ServiceNowResource>,
            syncClass: AbstractCmdbCiSyncClass): ServiceNowObjectInstance? {

        // When the full outbound lists match, null is returned and no filtering runs. Otherwise
        // the pair holds the other object's custom outbound relations first and this object's
        // second.
        val filteredOutboundRelations = if(!this.relationsAreEqual(otherObject.outboundRelations, this.outboundRelations)) {
            this.filterOutboundToNotSysClassDefined(syncConfiguration, otherObject, sysIdToRelation, ciBySysId, syncClass) to this.filterOutboundToNotSysClassDefined(syncConfiguration, this, sysIdToRelation, ciBySysId, syncClass)
        } else {
            null
        }


        return filteredOutboundRelations?.run {
            // The pair is passed as (this, other), so the THIS and OTHER results line up with
            // this@ServiceNowObjectInstance and otherObject.
            when(selectObjectWithCorrectRelation(second, first)) {
                SelectedObject.OTHER -> otherObject
                SelectedObject.THIS -> this@ServiceNowObjectInstance
                SelectedObject.EITHER -> null
                SelectedObject.ERROR -> throw ServiceNowObjectInstanceException("${syncClass.resourceType.serviceNow.cmdbCiClass} CIs with sys_ids ${this@ServiceNowObjectInstance.sysId} and ${otherObject.sysId} represent the same Aria Operations resource, but have different custom outbound relations from one another. Cannot determine which is correct and thus perform CMDB Sync.")
            }
        }
    }

    private fun chooseObjectWithMoreInboundRelations(
            syncConfiguration: CmdbSyncConfiguration,
            otherObject: ServiceNowObjectInstance,
            syncClass: AbstractCmdbCiSyncClass,
            sysIdToRelation: Map<String, String>,
            ciBySysId: Map<String, ServiceNowResource>): ServiceNowObjectInstance? {
        // Compare other relations

        val filteredInboundRelations = if(!this.relationsAreEqual(otherObject.inboundRelations, this.inboundRelations)) {
            // Inbound relations are filtered by the relationship definitions in which this sync
            // class is the child. These are keyed by the parent's ServiceNow type.
            val internalRelationsBySnowType = syncClass.findInternalRelationshipDefsForSyncClass(syncConfiguration)
            // Here the pair holds this object's custom inbound relations first and the other
            // object's second, which matches the argument order of selectObjectWithCorrectRelation
            // below.
            this.filterInboundToNotSysClassDefined(this, sysIdToRelation, ciBySysId, internalRelationsBySnowType) to this.filterInboundToNotSysClassDefined(otherObject, sysIdToRelation, ciBySysId, internalRelationsBySnowType)
        } else {
            null
        }


        // If they have different inbound relations choose one that has more (or at least one that has relations not found on the other object)
        return filteredInboundRelations?.run {
            // EITHER becomes null, which means no preference, because after filtering the custom
            // relations match even though the full lists did not.
            when(selectObjectWithCorrectRelation(first, second)) {
                SelectedObject.OTHER -> otherObject
                SelectedObject.THIS -> this@ServiceNowObjectInstance
                SelectedObject.EITHER -> null
                SelectedObject.ERROR -> throw ServiceNowObjectInstanceException("${syncClass.resourceType.serviceNow.cmdbCiClass} CIs with sys_ids ${this@ServiceNowObjectInstance.sysId} and ${otherObject.sysId} represent the same Aria Operations resource, but have different custom inbound relations from one another. Cannot determine which is correct and thus perform CMDB Sync.")
            }
        }
    }

    /**
     * Compares the columns (ignoring columns unimportant for comparing objects).
     * Will return Either other, this or null (meaning it does not matter)
     *
     * Will throw an exception if there are columns that differ but
     * one object does not contain all the columns the other object has defined.
     */
    private fun chooseObjectWithMoreProperties(otherObject: ServiceNowObjectInstance,
                                              columnsToIgnore: List<String>,
                                              syncClass: AbstractCmdbCiSyncClass): ServiceNowObjectInstance? {
        // If all columns are shared, choose the one with the most distinct columns.
        // If there is a column that is not shared between both, throw an exception
        val thisColumns = this.filterOutColumns(columnsToIgnore).toSet()
        // Both sides are compared as sets of key and value pairs, so a column with the same key
        // but a different value counts as a different element.
        val otherColumns = otherObject.filterOutColumns(columnsToIgnore).toSet()

        return when {
            // For example, this {x=1} and other {x=1, y=2} pick other. The pair {x=1} and {x=2}
            // match no branch, so a warning is logged and an exception is thrown.
            otherColumns == thisColumns -> null
            otherColumns.containsAll(thisColumns) -> otherObject
            thisColumns.containsAll(otherColumns) -> this
            else -> {
                // The warning lists only the pairs unique to each side, so the differing values
                // can be found in the logs.
                logger?.warn("""Differing custom columns between same objects detected:
    $sysId: ${thisColumns.filterNot { otherColumns.contains(it) }.joinToString { "${it.key}=${it.value}" }}
    ${otherObject.sysId}: ${otherColumns.filterNot { thisColumns.contains(it) }.joinToString { "${it.key}=${it.value}" }}""")

                throw ServiceNowObjectInstanceException("${syncClass.resourceType.serviceNow.cmdbCiClass} CIs with sys_ids ${this.sysId} and ${otherObject.sysId} represent the same Aria Operations resource, but have different custom properties from one another. See logs for details. Cannot determine which is correct and thus perform CMDB Sync.")
            }
        }
    }



    /**
     * This is used to determine if two objects have proper relations and which one has the correct relations (if practical)
     *
     * Returns the side whose relations contain all of the other side's. If they are equal it will return EITHER,
     * and ERROR if neither side contains all relations of the other.
     */
    private fun selectObjectWithCorrectRelation(theseRelations: List<ServiceNowRelation>, otherObjectRelations: List<ServiceNowRelation>): SelectedObject {
        // Equality is checked first so that equal lists give EITHER, even though each of them
        // would also contain the other.
        return if (this.relationsAreEqual(theseRelations, otherObjectRelations)) {
            SelectedObject.EITHER
        } else if (this.relationsContainAll(otherObjectRelations, theseRelations)) {
            SelectedObject.OTHER
        } else {
            // This branch is reached only when the other side lacks at least one of this side's
            // relations. It gives THIS when this side covers all of the other's, and ERROR when
            // each side has a relation the other lacks.
            if (this.relationsContainAll(theseRelations, otherObjectRelations)) {
                SelectedObject.THIS
            } else {
                SelectedObject.ERROR
            }
        }
    }

    private fun filterOutboundToOnlySysClassDefined(syncConfiguration: CmdbSyncConfiguration,
                                                    outboundRelations: List<ServiceNowOutboundRelation>,
                                                    sysIdToRelation: Map<String, String>,
                                                    ciBySysId: Map<String, ServiceNowResource>,
                                                    syncClass: AbstractCmdbCiSyncClass

    ): List<ServiceNowOutboundRelation> {
        // A relation is kept only when its target CI and its type sys_id both resolve and the sync
        // class has an enabled tree. The target's ciType and the type name must also match one of
        // the sync class's own relationships.
        return outboundRelations
                .filter {outboundRelation ->
                    val targetClass = ciBySysId[outboundRelation.target] ?: return@filter false
                    val relationType = sysIdToRelation[outboundRelation.typeSysId] ?: return@filter false

                    // When the sync class is in no enabled tree, nothing counts as class-defined,
                    // so every outbound relation is then treated as custom.
                    val tree = syncConfiguration.enabledTreesBySyncClassIdentifier[syncClass.classIdentifier] ?: return@filter false

                    // Each declared relationship names its child by identifier. The tree resolves
                    // that to a ServiceNow type, which is compared with the target CI's ciType.
                    syncClass.relationships
                            .any { relationship ->
                                tree.getCiClassByIdentifier(relationship.childClassIdentifier).resourceType.serviceNow == targetClass.ciType && relationship.relationshipType == relationType
                            }
                }
    }

    private fun filterInboundToOnlySysClassDefined(inboundRelations: List<ServiceNowInboundRelation>,
                                                   sysIdToRelation: Map<String, String>,
                                                   ciBySysId: Map<String, ServiceNowResource>,
                                                   internalRelationshipDefsBySnowType: Map<ServiceNowResourceType, List<AbstractCmdbRelationship>>
    ): List<ServiceNowInboundRelation> {
        // An inbound relation counts as class-defined only when the source CI's type has a
        // relationship definition with the same type name and dependentIdentifierForChild set.
        // Unresolved CIs or types are never class-defined.
        return inboundRelations
                .filter {inboundRelation ->
                    val targetClass = ciBySysId[inboundRelation.target]?.ciType ?: return@filter false
                    val relationType = sysIdToRelation[inboundRelation.typeSysId] ?: return@filter false

                    internalRelationshipDefsBySnowType[targetClass]
                            ?.any { aggregatedRelation -> aggregatedRelation.relationshipType == relationType && aggregatedRelation.dependentIdentifierForChild}
                            ?: return@filter false
                }
    }


    /**
     * This is the complement of filterInboundToOnlySysClassDefined, so the relations it returns
     * are the custom inbound ones used in the choice.
     */
    private fun filterInboundToNotSysClassDefined(objectInstance: ServiceNowObjectInstance,
                                                  sysIdToRelation: Map<String, String>,
                                                  ciBySysId: Map<String, ServiceNowResource>,
                                                  internalRelationshipDefsBySnowType: Map<ServiceNowResourceType, List<AbstractCmdbRelationship>>
    ): List<ServiceNowInboundRelation> {
        val serviceNowRelations = filterInboundToOnlySysClassDefined(objectInstance.inboundRelations, sysIdToRelation, ciBySysId, internalRelationshipDefsBySnowType)

        // Membership is tested with contains, so relations are matched by equals here rather than
        // by equalityCheckForDeletion.
        return objectInstance.inboundRelations.filterNot { serviceNowRelations.contains(it) }
    }

    /**
     * This is the outbound counterpart. It returns the relations that do not match any
     * relationship declared by the sync class.
     */
    private fun filterOutboundToNotSysClassDefined(syncConfiguration: CmdbSyncConfiguration,
                                                   objectInstance: ServiceNowObjectInstance,
                                                   sysIdToRelation: Map<String, String>,
                                                   ciBySysId: Map<String, ServiceNowResource>,
                                                   syncClass: AbstractCmdbCiSyncClass

    ): List<ServiceNowOutboundRelation> {
        val serviceNowRelations = filterOutboundToOnlySysClassDefined(syncConfiguration, objectInstance.outboundRelations, sysIdToRelation, ciBySysId, syncClass)

        return objectInstance.outboundRelations.filterNot { serviceNowRelations.contains(it) }
    }

    // Maps the ServiceNow type of each enabled sync class to its relationship definitions that have this class as their child
    private fun AbstractCmdbCiSyncClass.findInternalRelationshipDefsForSyncClass(syncConfiguration: CmdbSyncConfiguration): Map<ServiceNowResourceType, List<AbstractCmdbRelationship>> {
        // If two enabled sync classes share a ServiceNow type, their definitions are joined.
        return syncConfiguration.enabledTrees
                .flatMap {
                    // Every sync class in every enabled tree is scanned, the receiver included,
                    // for relationships whose child identifier is the receiver's identifier.
                    it.syncClasses.mapNotNull { syncClass ->
                        val relationshipDefs = syncClass.relationships
                                .filter { relationship ->
                                    relationship.childClassIdentifier == this.classIdentifier
                                }
                        // Classes with no such relationship produce no entry, so a ServiceNow type
                        // missing from the map later makes every inbound relation from it custom.
                        if (relationshipDefs.isEmpty()) {
                            null
                        } else {
                            // Map the type to the list of relationships pointing to this class
                            syncClass.resourceType.serviceNow to relationshipDefs

                        }
                    }
                }
                .groupBy({ it.first }, { it.second }).mapValues { it.value.flatten() }


    }


    /**
     * The key is matched exactly against the list, and all columns with a listed key are removed.
     */
    private fun filterOutColumns(columnsToRemove: List<String>): List<ServiceNowColumn> {
        return this.columns.filterNot { columnsToRemove.contains(it.key) }
    }

}
