/*
 * Holds the CMDB sync settings read from configuration, builds the enabled custom and built-in
 * sync trees when the object is constructed, and checks that a ServiceNow instance is ready to
 * receive data for every class those trees define. Construction reads custom trees from disk and
 * derives lookup maps over the enabled trees. initialize and validate then fetch a
 * class-to-superclass map from sys_db_object and pass it to the trees and to the rule checks.
 * Validation first checks the local data (tree names, class identifiers and additional columns),
 * then queries the datasource choice, reconciliation rules and per-class identification rules, and
 * checks name filters last. Superclass chains from getSuperClassesHierarchy let a rule written for
 * a parent table satisfy a subclass, and each failed check throws CmdbSyncConfigurationException.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.DomainSplicePaths
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbDiscoveryClass
import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbRelationship
import com.garterel.domainsplice.collection.cmdbSync.definition.BuiltInCmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationshipType
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.collection.cmdbSync.definition.builtInTrees
import com.garterel.domainsplice.collection.cmdbSync.helpers.mapRelationTypeByName
import com.garterel.domainsplice.configuration.customtrees.CustomCmdbSyncTree
import com.garterel.domainsplice.configuration.customtrees.CustomSyncDataColumn
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.HasValue
import com.garterel.domainsplice.httpclients.Query
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.ServiceNowClientException
import com.garterel.domainsplice.httpclients.ServiceNowClientUnauthorizedException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.toSysId
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.coroutines.coroutineContext

/**
 * Jackson builds instances through the named deserializer instead of binding the constructor
 * directly. Kotlin default values may read earlier parameters, so customTreeParentDirs defaults to
 * the work path only when customTreesEnabled is true and to an empty list otherwise.
 */
@JsonDeserialize(using = CmdbSyncConfigurationDeserializer::class)
data class CmdbSyncConfiguration(
    val cmdbSyncMethod: CmdbSyncMethod = CmdbSyncMethod.IRE_API,
    val syncMode: CmdbSyncMode,
    val nameFilter: Map<String, String> = emptyMap(),
    val objectIdentifierSource: ObjectIdentifierSource = ObjectIdentifierSource.MOID,
    val builtInTreeEnabled: Boolean = true,
    val customTreesEnabled: Boolean = false,
    /**
     * Map of SyncClass identifier to additional columns.  These are columns included on built-in classes.
     * Only built-in classes may be referenced here; additional columns for custom classes should be defined on their custom trees.
     * This field is only for built-in trees to allow users to configure additional columns without requiring duplication of the built-in tree.
     */
    val additionalColumns: Map<String, List<CustomSyncDataColumn>> = emptyMap(),
    /**
     * When [customTreesEnabled] is true, this describes the parent folders where custom CMDB Sync Trees are contained.
     */
    val customTreeParentDirs: List<String> = if (customTreesEnabled) listOf(DomainSplicePaths.WORK_PATH) else emptyList(),
    /**
     * Directory name of the custom trees within [customTreeParentDirs].
     */
    val customTreeDirName: String = "custom_trees"

) {
    /**
     * Evaluated once at construction, so enabling custom trees makes building this object read
     * tree definitions from customTreeDirName under each parent directory. Any exception from that
     * read propagates out of the constructor.
     */
    internal val customTrees = if(customTreesEnabled){
        CustomCmdbSyncTree.readTreesFromDir(customTreeParentDirs, customTreeDirName)
    }
    else{
        // With custom trees disabled, no directory is read, even if customTreeParentDirs was given
        // explicitly.
        emptyList()
    }

    /**
     * The built-in sync tree definitions
     */
    internal val builtInTrees: List<BuiltInCmdbSyncTree> = if (builtInTreeEnabled) {
        builtInTrees()
    } else {
        // With built-in trees disabled, no built-in classes exist, so validateAdditionalColumns
        // rejects every entry in additionalColumns.
        emptyList()
    }

    /**
     * Custom trees come first. In the maps below that use toMap, a later built-in class therefore
     * replaces an earlier custom class with the same identifier, and validate rejects such
     * duplicates. enabledTreesBySyncClassIdentifier covers custom trees only, and groupBy keeps
     * each list in tree order.
     */
    internal val enabledTrees: List<CmdbSyncTree> =
        customTrees + builtInTrees

    /**
     * Custom trees keyed by the identifiers of their sync classes
     */
    internal val enabledTreesBySyncClassIdentifier: Map<String, CustomCmdbSyncTree> =
        customTrees.flatMap { tree ->
            tree.syncClasses.map { it.classIdentifier to tree }
        }.toMap()

    /**
     * All classes keyed by their Identifier
     */
    internal val syncClassesByIdentifier: Map<String, AbstractCmdbCiSyncClass> =
        enabledTrees.flatMap { tree -> tree.syncClasses.map { it.classIdentifier to it } }.toMap()

    /**
     * All classes grouped by their ServiceNow resource type
     */
    internal val syncClassesByServiceNowType: Map<ServiceNowResourceType, List<AbstractCmdbCiSyncClass>> =
        enabledTrees.flatMap { tree -> tree.syncClasses.map { it.resourceType.serviceNow to it } }.groupBy({ it.first }, { it.second })

    /**
     * All classes grouped by their vROps resource type
     */
    internal val syncClassesByVROpsType: Map<VROpsResourceType, List<AbstractCmdbCiSyncClass>> =
        enabledTrees.flatMap { tree -> tree.syncClasses.map { it.resourceType.vROps to it } }.groupBy({ it.first }, { it.second })

    /**
     * Initializes the metadata of all custom and built-in trees from CMDB
     */
    internal suspend fun initialize(serviceNowClient: ServiceNowClient, logger: SimpleLogger?) {
        // Fetched once and shared by every tree, so each tree can resolve superclass chains
        // without making its own query.
        val classToSuperClass = mapClassToSuperclasses(serviceNowClient)

        // Custom trees are initialized before built-in ones. Only built-in trees receive
        // additionalColumns, which matches the rule that extra columns may target only built-in
        // classes.
        customTrees.forEach { tree -> tree.initialize(serviceNowClient, classToSuperClass, logger) }
        builtInTrees.forEach { tree ->
            tree.initialize(serviceNowClient, classToSuperClass, logger, additionalColumns)
        }
    }

    /**
     * Runs every configuration check in a fixed order and throws CmdbSyncConfigurationException at
     * the first failure, so later checks run only when earlier ones pass.
     */
    internal suspend fun validate(
        serviceNowClient: ServiceNowClient,
        vROpsClient: VROpsClient,
        logger: SimpleLogger?
    ) {
        // Rejected before any remote call. With both flags off, enabledTrees is empty and most
        // later checks would have nothing to examine.
        if (!builtInTreeEnabled && !customTreesEnabled) {
            throw CmdbSyncConfigurationException("A sync configuration is defined, but both 'builtInTreeEnabled' and 'customTreesEnabled' are set to 'false'. At least one of these must be set to true, or the CMDB Sync configuration should be removed from the configuration file.")
        }

        // Fetched here as well as in initialize, so validate works whether or not initialize has
        // run.
        val classToSuperClass = mapClassToSuperclasses(serviceNowClient)
        if (customTreesEnabled) {
            customTrees.forEach { tree ->
                tree.validate(vROpsClient, serviceNowClient, logger)
            }
        }

        if (builtInTreeEnabled) {
            builtInTrees.forEach { tree ->
                tree.validate(vROpsClient, serviceNowClient, logger)
            }
        }

        // Tree names must be unique across custom and built-in trees together. For example, two
        // trees named X produce the entry 'X with 2 occurrences' in the message.
        val treesWithDuplicateNames = enabledTrees.groupBy { it.treeName }.filter { it.value.size > 1 }
        if (treesWithDuplicateNames.isNotEmpty()) {
            throw CmdbSyncConfigurationException("Found multiple trees with the same name: [${treesWithDuplicateNames.map { "${it.key} with ${it.value.size} occurrences" }.joinToString(", ")}]")
        }

        // Class identifiers must be unique across all enabled trees because the identifier maps
        // and name filters key on them. A custom class that reuses a built-in identifier fails
        // here.
        val syncClassesWithDuplicateNames =
            enabledTrees.flatMap { it.syncClasses }.groupBy { it.classIdentifier }.filter { it.value.size > 1 }
        if (syncClassesWithDuplicateNames.isNotEmpty()) {
            throw CmdbSyncConfigurationException("Found multiple sync classes with the same name: [${syncClassesWithDuplicateNames.map { "${it.key} with ${it.value.size} occurrences" }.joinToString(", ")}]")
        }

        validateAdditionalColumns()

        // Trees without discovery settings are skipped. A discovery class is kept when discovery
        // is mandatory, or when discoveryIsInUse reports that it is in use. An optional, unused
        // discovery class therefore needs no reconciliation rule.
        val discoverySettings =  enabledTrees.mapNotNull { tree -> tree.discoverySettings }
        val discoverySettingsInUse =
            discoverySettings
                .filter { !it.discoveryIsOptional ||  it.discoveryClass.discoveryIsInUse(serviceNowClient, null) }

        // These are the CI tables that need a VMwareTVS reconciliation rule: each sync class's
        // ServiceNow table plus each discovery class kept above. Repeated tables are checked once
        // per occurrence.
        val cmdbCiTypes: List<String> =
            enabledTrees.flatMap { tree -> tree.syncClasses.map { it.resourceType.serviceNow.cmdbCiClass } } + discoverySettingsInUse.map { it.discoveryClass.resourceType.cmdbCiClass }

        // The datasource check runs before the rule checks, so a missing or duplicated VMwareTVS
        // choice is reported first.
        verifyDatasourceExists(serviceNowClient)
        verifyReconciliationRules(serviceNowClient, cmdbCiTypes, classToSuperClass, logger)

        // Trees are checked one at a time. Within a tree, the classes are checked concurrently.
        enabledTrees.forEach {
            verifyIdentificationRules(serviceNowClient, it, classToSuperClass, logger)
        }
        // Name filter keys are checked last, against the identifiers of every enabled sync class.
        verifyNameFilters(
            enabledTrees.flatMap { tree -> tree.syncClasses.map { it.classIdentifier } }
        )
    }

    /**
     * Builds a map from each table name in sys_db_object to the name of its super class.
     * getSuperClassesHierarchy walks this map to produce the chain of superclasses for a table.
     * Only the name and super_class.name fields are requested.
     */
    private suspend fun mapClassToSuperclasses(serviceNowClient: ServiceNowClient): Map<String, String> {
        val fields = ReturnedFields()
        fields.add("name")
        fields.add("super_class.name")

        try {
            val response = serviceNowClient.getTable("sys_db_object", listOf(fields))
            return response.asDocumentRoot().dig("result").asJsonArray().mapNotNull { node ->
                val obj = node.asJsonObject()

                // A row that lacks either field makes dig or asString throw. That row is dropped
                // rather than failing the whole map, so the class gets no superclass entry and its
                // chain ends at itself.
                try {
                    val name = obj.dig("name").asString()

                    //Filter out empty names
                    if(name == "")
                        // Rows with an empty name are left out, so the empty string never becomes
                        // a key.
                        null
                    else
                        name to obj.dig("super_class.name").asString()
                }
                catch (e: JsonException) {
                    null
                }
            }.toMap()
        } catch (e: ServiceNowClientUnauthorizedException) {
            // Unauthorized errors propagate unchanged. Other client errors are wrapped with a hint
            // to check read access to sys_db_object.
            throw e
        } catch (e: ServiceNowClientException) {
            throw CmdbSyncConfigurationException("Could not test that DataSource 'VMwareTVS' is set as the discovery source for our sync classes or that IRE Rules are correct. Make sure user has permissions to read from the 'sys_db_object' table. ${e.message}")
        }
        catch (e: JsonException) {
            // A malformed response as a whole, such as one with no result array, fails validation
            // instead of yielding an empty map.
            throw CmdbSyncConfigurationException("Could not parse superclasses from the 'sys_db_object' table. ${e.message}")
        }
    }

    /**
     * Checks each additionalColumns entry. The key must name a built-in sync class, no two of its
     * columns may target the same cmdbColumn, and none may target a column used by that class's
     * resource-matching identifiers.
     */
    private fun validateAdditionalColumns() {
        // associateBy keeps the last class for an identifier. The map is empty when built-in trees
        // are disabled, which is why the error message below is chosen by builtInTreeEnabled.
        val builtInSyncCiClassesByClassIdentifier = builtInTrees.flatMap{ it.syncClasses }.associateBy { it.classIdentifier }

        additionalColumns.forEach { (classIdentifier, columns) ->
            val syncClass = builtInSyncCiClassesByClassIdentifier[classIdentifier] ?:
                throw CmdbSyncConfigurationException(
                    if (builtInTreeEnabled) {
                        "Additional columns were assigned to class '$classIdentifier' but that is not a built-in class. Available built-in classes are ${builtInSyncCiClassesByClassIdentifier.keys}. Columns for custom classes can be added to those classes directly in their tree definitions."
                    } else {
                        "Additional columns were assigned to class '$classIdentifier' but built-in classes are not enabled. Columns for custom classes can be added to those classes directly in their tree definitions."
                    }
                )

            //Ensure that there are not multiple columns referencing a single CMDB column
            val columnsWithMultipleReferences = columns.groupBy { it.cmdbColumn }.filter { it.value.size > 1 }
            // For example, columns with cmdbColumn values [a, b, a] group to a with two entries
            // and throw. Each column is listed by its vROps metric definition or, when that is
            // null, by its cmdbValue.
            if (columnsWithMultipleReferences.isNotEmpty()) {
                throw CmdbSyncConfigurationException(
                    "Multiple additional columns for sync class '$classIdentifier' exist which reference the same cmdbColumn: " +
                        "[${
                            columnsWithMultipleReferences.entries.joinToString(",") {
                                """{${it.key} : [ ${it.value.map { column -> column.vROpsMetricDefinition ?: column.cmdbValue }}]}
                                """.trimIndent()
                            }
                        }]. Only one value can be mapped to a single cmdbColumn per class definition."
                )
            }

            //CMDB columns referenced by the additional columns of this class
            val referencedAdditionalCiColumns =
                columns.map { it.cmdbColumn }

            //Ensure no columns overriding identifiers or resource matching data
            val columnsOverridingIdentifiers =
                syncClass.resourceMatchIds.map { it.cmdbColumn }
                    .filter { referencedAdditionalCiColumns.contains(it) }

            // For example, if a resourceMatchIds entry uses column s and an additional column also
            // targets s, this throws and names s.
            if(columnsOverridingIdentifiers.isNotEmpty()) {
                throw CmdbSyncConfigurationException("The following columns which are used for identification and resource-matching are overridden for sync class '$classIdentifier': $columnsOverridingIdentifiers. If you need to change identification for a tree, a custom tree is required and the built in tree should be disabled. See the product documentation for information on how to create a custom tree.")
            }
        }
    }

    /**
     * Every key of nameFilter must be one of the given class identifiers; the filter values are
     * not inspected. An empty nameFilter always passes.
     */
    private fun verifyNameFilters(classes: List<String>) {
        val invalidClassesForFilter = nameFilter.keys.filter { !classes.contains(it) }

        if (invalidClassesForFilter.isNotEmpty()) {
            throw CmdbSyncConfigurationException("The following classes referenced by the nameFilter but are not used in the sync configuration: $invalidClassesForFilter. Allowed classes are $classes")
        }
    }

    /**
     * For each class in the tree, fetches its identification rule metadata and checks two things:
     * that one rule uses only known identifier columns, and that its depends_on entries cover the
     * relations the tree expects.
     */
    private suspend fun verifyIdentificationRules(
        serviceNowClient: ServiceNowClient,
        tree: CmdbSyncTree,
        classToSuperClass: Map<String, String>,
        logger: SimpleLogger?
    ) {
        // depends_on entries store the relation type as a sys id, so relationship-type names are
        // mapped to sys ids for matching. The inverted map is used only to print names in the log
        // line.
        val relTypeToSysId = serviceNowClient.mapRelationTypeByName(null)
        val sysIdToRelType = relTypeToSysId.entries.associateBy({ it.value }, { it.key })
        // async is launched in a scope over the caller's context, so each per-class check runs as
        // a child of the calling coroutine. awaitAll below waits for all of them and rethrows a
        // failure.
        val currentScope = CoroutineScope(coroutineContext)
        val context = CoroutineName("Test IRE ID rules")
        tree.syncClasses.map { syncCiClass ->
            currentScope.async(context) {
                try {
                    val response = serviceNowClient.getEndpointForSysId(
                        "identification_rules", syncCiClass.resourceType.serviceNow.cmdbCiClass, "/identification_rules"
                    )
                    val idRules = response.asDocumentRoot().dig("result").asJsonObject()
                    // Identifiers are pooled from the resource-matching columns of every enabled
                    // class, not just this one. A rule passes if all its attributes appear
                    // anywhere in that pool.
                    val identifiers = enabledTrees.flatMap { enabledTree -> enabledTree.syncClasses.flatMap { syncClass -> syncClass.resourceMatchIds.map { it.cmdbColumn } } }

                    // The identifier rule is checked before depends_on, so a class failing both
                    // reports the identifier problem.
                    syncCiClass.validateIdentifierRule(idRules, identifiers)
                    // A relationship of this class counts as a child relation only when its child
                    // class has the same resource type as this class. Parent classes come from the
                    // tree. A missing depends_on array throws JsonException, which the handler
                    // below wraps.
                    idRules.parseIdRules().let {
                        syncCiClass.validateDependentRelations(
                            tree,
                            it,
                            relTypeToSysId,
                            syncCiClass.relationships.filter { relationship ->
                                    tree.getCiClassByIdentifier(relationship.childClassIdentifier).resourceType == syncCiClass.resourceType
                                },
                            tree.getParentRelationships(syncCiClass.classIdentifier),
                            tree.discoverySettings?.discoveryClass,
                            classToSuperClass,
                            logger
                        )

                        // Logged only after every check for the class passed, listing each parsed
                        // rule with its relation type name.
                        logger?.info(
                            """Met all requirements for adding CI Class '${syncCiClass.resourceType.serviceNow.cmdbCiClass}'
                            |IRE Rule: ${it.map { relation -> relation.toString(sysIdToRelType) }}
                        """.trimMargin()
                        )
                    }
                } catch (e: JsonException) {
                    // Only parse errors are wrapped here. Client errors from the fetch and
                    // configuration exceptions from the checks propagate unchanged.
                    throw CmdbSyncConfigurationException(
                        "Could not test that CI Class '${syncCiClass.resourceType.serviceNow.cmdbCiClass}' has appropriate" + "CMDB CI Class Identification Rules because its identifiers could not be parsed from its identification_rules. ${e.message}"
                    )
                }
            }
        }.awaitAll()
    }

    // Non-extension forms for SyncClassIdentificationCheck.
    internal fun validateIdentifierRule(item: AbstractCmdbCiSyncClass, idRules: JsonObject, identifiers: List<String>) = item.validateIdentifierRule(idRules, identifiers)
    /**
     * These wrappers pass their arguments straight to the private extensions, so internal callers
     * can invoke them with the sync class as an ordinary first parameter.
     */
    internal fun parseIdRules(idRules: JsonObject) = idRules.parseIdRules()
    internal fun missingDependentRelationshipException(item: AbstractCmdbCiSyncClass, relatedParentClasses: List<AbstractCmdbCiSyncClass>, relationsToChildren: List<AbstractCmdbRelationship>, relatedDiscoveryClass: AbstractCmdbDiscoveryClass?, tree: CmdbSyncTree) =
        item.missingDependentRelationshipException(relatedParentClasses, relationsToChildren, relatedDiscoveryClass, tree)
    internal fun validateDependentRelations(item: AbstractCmdbCiSyncClass, tree: CmdbSyncTree, relations: List<IRERelationMetadata>, relTypeToSysId: Map<String, String>, relationsToChildren: List<AbstractCmdbRelationship>, relatedParentClasses: List<AbstractCmdbCiSyncClass>, relatedDiscoveryClass: AbstractCmdbDiscoveryClass?, classToSuperClass: Map<String, String>, logger: SimpleLogger?) =
        item.validateDependentRelations(tree, relations, relTypeToSysId, relationsToChildren, relatedParentClasses, relatedDiscoveryClass, classToSuperClass, logger)

    /**
     * Turns each depends_on entry into child, parent and relation-type sys id, using toSysId on
     * the relation_type string. Entries that lack any of the three are skipped, while a missing
     * depends_on array throws.
     */
    private fun JsonObject.parseIdRules(): List<IRERelationMetadata> =
        dig("depends_on").asJsonArray().mapNotNull {
            try {
                with(it.asJsonObject()) {
                    IRERelationMetadata(
                        dig("child").asString(), dig("parent").asString(), dig("relation_type").asString().toSysId()
                    )
                }
            } catch (e: JsonException) {
                null
            }
        }

    /**
     * Builds an exception listing the expected parents and children, without throwing it. The
     * discovery class's resource type is added to the parents when discoveryResourceIsParent is
     * true and to the children when it is false. A null discovery class adds nothing, and a side
     * with no tree relations is left out of the message.
     */
    private fun AbstractCmdbCiSyncClass.missingDependentRelationshipException(
        relatedParentClasses: List<AbstractCmdbCiSyncClass>,
        relationsToChildren: List<AbstractCmdbRelationship>,
        relatedDiscoveryClass: AbstractCmdbDiscoveryClass?,
        tree: CmdbSyncTree
    ): CmdbSyncConfigurationException {
        val parents = if (relatedParentClasses.isNotEmpty()) {
            " Parents: " + (relatedParentClasses.map { it.resourceType.serviceNow } +
                if (relatedDiscoveryClass?.discoveryRelation?.discoveryResourceIsParent == true) listOfNotNull(relatedDiscoveryClass?.resourceType) else emptyList())
        } else {
            ""
        }
        val children = if (relationsToChildren.isNotEmpty()) {
            " Children: " + (relationsToChildren.map { tree.getCiClassByIdentifier(it.childClassIdentifier).resourceType.serviceNow } +
                if (relatedDiscoveryClass?.discoveryRelation?.discoveryResourceIsParent == false) listOfNotNull(relatedDiscoveryClass?.resourceType) else emptyList())
        } else {
            ""
        }
        return CmdbSyncConfigurationException(
            "CI Class '${resourceType.serviceNow.cmdbCiClass}' does not include a 'depends_on' array in its metadata, but its tree definition indicates it should have dependent relationships to" + parents + children + "."
        )
    }

    /**
     * Requires the parsed depends_on list to cover every relation the tree expects: to child
     * classes, from parent classes, and with a mandatory discovery class. A rule counts when its
     * relation-type sys id matches and its class appears in the superclass chain of the expected
     * table, so a rule that names a superclass also satisfies.
     */
    private fun AbstractCmdbCiSyncClass.validateDependentRelations(
        tree: CmdbSyncTree,
        relations: List<IRERelationMetadata>,
        relTypeToSysId: Map<String, String>,
        relationsToChildren: List<AbstractCmdbRelationship>,
        relatedParentClasses: List<AbstractCmdbCiSyncClass>,
        relatedDiscoveryClass: AbstractCmdbDiscoveryClass?,
        classToSuperClass: Map<String, String>,
        logger: SimpleLogger?
    ) {
        relationsToChildren.forEach { definedRelation ->
            val definedRelationCiClass = tree.getCiClassByIdentifier(definedRelation.childClassIdentifier)

            // For example, with classToSuperClass {y to x, x to r}, the expected child y has chain
            // [r, x, y]. A rule of the right type whose child is x satisfies it; a rule naming an
            // unrelated table does not. An unknown relationship type name maps to null and can
            // never match.
            relations.any { relation ->
                relation.type == relTypeToSysId[definedRelation.relationshipType] &&
                    getSuperClassesHierarchy(
                        classToSuperClass,
                        definedRelationCiClass.resourceType.serviceNow.cmdbCiClass,
                        logger
                    ).contains(relation.child)
            }.let {
                if (!it) {
                    throw CmdbSyncConfigurationException(
                        "CI Class '${resourceType.serviceNow.cmdbCiClass}' does not have an identification rule containing required parent depends_on relationship '${
                            definedRelation.toStringWithParent(
                                tree,
                                resourceType
                            )
                        }'. Please add this rule to the CMDB CI Class Definition."
                    )
                }
            }
        }

        // From each parent class, only relationships marked dependentIdentifierForChild whose
        // child class shares this class's resource type are required. Each one needs a rule whose
        // parent lies in the parent class's chain.
        relatedParentClasses.forEach { parentCiClass ->
            val relationshipToParent = parentCiClass.relationships.filter {
                tree.getCiClassByIdentifier(it.childClassIdentifier).run {
                    it.dependentIdentifierForChild && resourceType == this@validateDependentRelations.resourceType
                }
            }

            relationshipToParent.forEach { definedRelation ->
                relations.any { relation ->
                    relation.type == relTypeToSysId[definedRelation.relationshipType] &&
                        getSuperClassesHierarchy(
                            classToSuperClass, parentCiClass.resourceType.serviceNow.cmdbCiClass, logger
                        ).contains(relation.parent)
                }.let {
                    if (!it) {
                        throw CmdbSyncConfigurationException(
                            "CI Class '${resourceType.serviceNow.cmdbCiClass}' does not have an identification rule containing required child depends_on relationship '${
                                definedRelation.toStringWithParent(
                                    tree,
                                    parentCiClass.resourceType
                                )
                            }'. Please add this rule to the CMDB CI Class Definition."
                        )
                    }
                }
            }
        }

        // Checked only when a discovery class was passed, the tree has discovery settings, and
        // discovery is not optional. The discovery table must then appear through its superclass
        // chain on the parent side of a rule when discoveryResourceIsParent is true, and on the
        // child side otherwise.
        relatedDiscoveryClass?.also { discoveryClass ->
            tree.discoverySettings?.also { settings ->
                if(!settings.discoveryIsOptional) {
                    val relationType = discoveryClass.discoveryRelation.relationshipType.stringRepresentation
                    val hierarchyClass = discoveryClass.resourceType.cmdbCiClass

                    if (discoveryClass.discoveryRelation.discoveryResourceIsParent) {
                        relations.any {
                            it.type == relTypeToSysId[relationType] &&
                                getSuperClassesHierarchy(classToSuperClass, hierarchyClass, logger).contains(it.parent)
                        }.run {
                            if (!this) {
                                throw CmdbSyncConfigurationException(
                                    "CI Class '${resourceType.serviceNow.cmdbCiClass}' does not have an identification rule containing required child depends_on relationship '${
                                        discoveryClass.discoveryRelation.toStringWithParent(
                                            tree,
                                            resourceType
                                        )
                                    }'. Please add this rule to the CMDB CI Class Definition."
                                )
                            }
                        }
                    } else {
                        relations.any {
                            it.type == relTypeToSysId[relationType] &&
                                getSuperClassesHierarchy(classToSuperClass, hierarchyClass, logger).contains(it.child)
                        }.run {
                            if (!this) {
                                throw CmdbSyncConfigurationException(
                                    "CI Class '${resourceType.serviceNow.cmdbCiClass}' does not have an identification rule containing required parent depends_on relationship '${
                                        discoveryClass.discoveryRelation.toStringWithParent(
                                            tree,
                                            resourceType
                                        )
                                    }'. Please add this rule to the CMDB CI Class Definition."
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Represents one depends_on entry. type holds the relation type's sys id, so printing and
     * matching both need a map from sys id to name.
     */
    internal data class IRERelationMetadata(
        val child: String, val parent: String, val type: String
    ) {
        /**
         * A type sys id missing from the map prints as null.
         */
        fun toString(relationTypeBySysId: Map<String, String>): String = "Parent: $parent Child: $child Type: ${relationTypeBySysId[type]}"

        /**
         * Reports whether this rule describes the given parent and child pair with the given
         * relation type.
         */
        fun ruleMatchesMetadata(
            parent: ServiceNowResourceType,
            child: ServiceNowResourceType,
            relationType: CmdbRelationshipType,
            sysIdToRelType: Map<String, String>,
            classToSuperClass: Map<String, String>,
            parentIsDiscovery: Boolean = false
        ): Boolean {
            // Compares names, not sys ids: the stored sys id is translated and must equal
            // relationType's string form. An unknown sys id yields null and returns false.
            if(sysIdToRelType[type] != relationType.stringRepresentation) {
                return false
            }

            return when (parentIsDiscovery) {
                true -> {
                    // With discovery as the parent, the rule's child must equal the given child
                    // table exactly. The rule's parent may be the given parent table or any
                    // subclass of it, because the chain walked is that of the rule's parent.
                    getSuperClassesHierarchy(classToSuperClass, this.parent, null).let { hierarchy ->
                        this.child == child.cmdbCiClass && hierarchy.contains(parent.cmdbCiClass)
                    }
                }
                else -> {
                    // Otherwise the parent must match exactly, and the rule's child may be the
                    // given child or a subclass of it. For example, a rule child y with chain [r,
                    // x, y] matches the child x.
                    getSuperClassesHierarchy(classToSuperClass, this.child, null).let { hierarchy ->
                        this.parent == parent.cmdbCiClass && hierarchy.contains(child.cmdbCiClass)
                    }
                }
            }
        }
    }

    /**
     * Passes when at least one identification rule uses only columns from identifiers.
     */
    private fun AbstractCmdbCiSyncClass.validateIdentifierRule(
        idRules: JsonObject, identifiers: List<String>
    ) {
        val attributesByRule: List<List<String>> = try {
            // Each rule's attributes string is split on commas; for example, "a,b" becomes [a, b].
            idRules.dig("identifiers").asJsonArray().map {
                it.asJsonObject().dig("attributes").asString().split(",")
            }
        } catch (e: JsonException) {
            throw CmdbSyncConfigurationException(
                "Could not test that CI Class '${resourceType.serviceNow.cmdbCiClass}' has appropriate" + "CMDB CI Class Identification Rules because its identifiers could not be parsed from its identification_rules. ${e.message}"
            )
        }

        // any over an empty identifiers array is false, so a class with no identification rules
        // fails. For example, identifiers [a, b, c] accept a rule [a, b] but not [a, d].
        val found = attributesByRule.any {
            identifiers.containsAll(it)
        }

        if (!found) {
            throw CmdbSyncConfigurationException(
                "CI Class '${resourceType.serviceNow.cmdbCiClass}' does not have an identification rule for the identifier columns included in " + "this configuration ($identifiers). Please add this rule to the CMDB CI Class Definition which uses some combination of these identifiers that uniquely identify the CI, or create a rule that defines new identifiers for the CI Class using columns included in the custom class definition.")
        }
    }

    /**
     * Fetches the reconciliation definitions whose discovery_source is VMwareTVS and collects the
     * table each one applies to. A CI type passes when any table in its superclass chain,
     * including itself, appears in that list.
     */
    private suspend fun verifyReconciliationRules(
        serviceNowClient: ServiceNowClient,
        cmdbCiTypes: List<String>,
        classToSuperClass: Map<String, String>,
        logger: SimpleLogger?
    ) {
        val query = Query()
        query.add(HasValue("discovery_source", "VMwareTVS"))

        val reconciliationRules: List<String>

        try {
            val response =
                serviceNowClient.getTable("cmdb_reconciliation_definition", listOf(query))
            reconciliationRules = response.asDocumentRoot().dig("result").asJsonArray().map {
                it.asJsonObject().dig("applies_to").asString()
            }
        } catch (e: ServiceNowClientException) {
            throw CmdbSyncConfigurationException("Could not test that DataSource 'VMwareTVS' is set as the discovery source in Reconciliation Rules for our sync classes. Make sure user has permissions to read from the 'cmdb_reconciliation_definition' table. ${e.message}")
        } catch (e: JsonException) {
            throw CmdbSyncConfigurationException("Could not parse reconciliation rules from the 'cmdb_reconciliation_definition' table. ${e.message}")
        }

        // For example, for type y with chain [r, x, y], a VMwareTVS rule that applies to x covers
        // y. Only types with no covered table in their chain are listed in the error.
        val classesWithoutDiscoverySource = cmdbCiTypes.filter { ciClass ->
            getSuperClassesHierarchy(classToSuperClass, ciClass, logger).find {
                reconciliationRules.contains(it)
            } == null
        }

        if (classesWithoutDiscoverySource.isNotEmpty()) {
            throw CmdbSyncConfigurationException(
                "The following classes have not been assigned 'VMwareTVS' as a Discovery Source in their Reconciliation Rules: $classesWithoutDiscoverySource"
            )
        }
    }

    /**
     * Requires exactly one sys_choice row with value and label VMwareTVS, element discovery_source
     * and table cmdb_ci. All four HasValue conditions are added to the same Query.
     */
    private suspend fun verifyDatasourceExists(serviceNowClient: ServiceNowClient) {
        val query = Query()
        query.add(HasValue("value", "VMwareTVS"))
        query.add(HasValue("label", "VMwareTVS"))
        query.add(HasValue("element", "discovery_source"))
        query.add(HasValue("name", "cmdb_ci"))
        try {
            val result = serviceNowClient.getTable("sys_choice", listOf(query))
            val datasources = result.asDocumentRoot().dig("result").asJsonArray().toList()
            // Zero rows and two or more rows both fail, and the message includes the count.
            if (datasources.size != 1) {
                throw CmdbSyncConfigurationException("Found ${datasources.size} Datasources with label and value " + "'VMwareTVS', element set to 'discovery_source' and table set to 'cmdb_ci'. This product requires a " + "single 'VMwareTVS' datasource to be present in the 'sys_choice' table.")
            }
        } catch (e: ServiceNowClientException) {
            throw CmdbSyncConfigurationException("Could not test that DataSource 'VMwareTVS' exists in the 'sys_choice' table. Make sure user has permissions to read from the 'sys_choice' table. ${e.message}")
        } catch (e: JsonException) {
            throw CmdbSyncConfigurationException("Could not parse datasource 'VMwareTVS' from the 'sys_choice' table. ${e.message}")
        }
    }

    companion object {
        /**
         * Returns the superclass chain of [ciClass], starting at the root class and ending with [ciClass] itself.
         * On a cyclic dependency the list gathered so far is returned.
         */
        internal fun getSuperClassesHierarchy(
            classToSuperClass: Map<String, String>,
            ciClass: String,
            logger: SimpleLogger?,
            existingList: List<String> = listOf(),
        ): List<String> {
            // A class that is already in the chain means a cycle. The error is logged and the
            // recursion stops at that point.
            if (ciClass in existingList) {
                logger?.error(
                    "Cannot determine full superclass hierarchy for ${existingList + ciClass} " +
                        "because it has a cyclic dependency. " +
                        "Validation can only be done on this incomplete list of superclasses. " +
                        "If this is insufficient, please address the cyclic dependency in the CI Class Definitions."
                )
                return existingList
            }

            // Each step recurses on the superclass with the current class appended to
            // existingList, then appends the class on the way back, so the root comes first. For
            // example, with {c to b, b to a} and class c, the steps yield [a], then [a, b], then
            // [a, b, c].
            return when (classToSuperClass.containsKey(ciClass)) {
                true -> getSuperClassesHierarchy(
                    classToSuperClass,
                    classToSuperClass[ciClass]!!,
                    logger,
                    existingList + ciClass
                ) + ciClass
                // A class with no map entry ends the chain. This covers a root class and a name
                // absent from sys_db_object.
                false -> listOf(ciClass)
            }
        }

        /**
         * A fixed list of ServiceNow table names available to other code through the companion. It
         * includes the three tables this class queries directly: sys_db_object,
         * cmdb_reconciliation_definition and sys_choice.
         */
        val tablesUsedForValidation:List<String> =
            listOf(
                "sys_db_object",
                "cmdb_reconciliation_definition",
                "sys_choice",
                "sys_choice.*",
                "cmdb_rel_type",
                "cmdb_metadata_reference",
                "cmdb_metadata_containment",
                "cmdb_metadata_hosting"
            )
    }
}
