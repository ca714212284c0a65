/*
 * Checks that the ServiceNow CI class behind one sync class has identification rules that fit how
 * the sync tree connects that class. It gathers the class's identifier columns and fetches the
 * class metadata through the client. It then hands the parsed identification_rules to the
 * configuration to validate identifiers. Next it decides whether the class has dependent relations
 * in the tree: child relations flagged for parent identification, parent relations the tree
 * records, or a required discovery class. Classes without any may keep only dependency rules that
 * the discovery relation fulfils. Classes with them must have non-empty dependency rules, which
 * the configuration validates against the tree's relations.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbSyncTree
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.MissingKeyException
import com.garterel.pendant.jackson.asDocumentRoot

/**
 * The lookup maps and the logger are only read or passed on to the configuration's validators;
 * this class keeps no state between calls.
 */
internal class SyncClassIdentificationCheck(
    private val item: AbstractCmdbCiSyncClass,
    private val serviceNowClient: ServiceNowClient,
    private val configuration : CmdbSyncConfiguration,
    private val tree : CmdbSyncTree,
    private val relTypeToSysId: Map<String, String>,
    private val classToSuperClass: Map<String, String>,
    private val logger: SimpleLogger,
    private val sysIdToRelType: Map<String, String>
) {
    /**
     * Suspends because the metadata is fetched over the ServiceNow client before any rule can be
     * checked.
     */
    suspend fun check(){
        // Only columns flagged as CMDB identifiers feed the identifier rule check, as their CMDB
        // column names.
        val identifiers = item.columns
                .filter { it.isCmdbIdentifier }
                .map { it.cmdbColumn }

        val metadata = serviceNowClient
            .getMetadataForClass(item.resourceType.serviceNow)

        // Declared without a value so the try block can assign it while the catch rethrows, which
        // keeps it definitely assigned afterwards.
        val idRules : JsonObject
        try {
            // Any JsonException from digging result.identification_rules or converting it to an
            // object is rethrown as a configuration error carrying the original message.
            idRules = metadata.asDocumentRoot().dig("result", "identification_rules").asJsonObject()
        } catch (e: JsonException) {
            throw CmdbSyncConfigurationException("Could not test that CI Class '${item.resourceType.serviceNow.cmdbCiClass}' has appropriate CMDB CI Class Identification Rules because its identification_rules could not be parsed. ${e.message}")
        }

        configuration.validateIdentifierRule(item, idRules, identifiers)


        // the discovery class only applies when its relation targets this sync class
        val relatedDiscoveryClass = tree.discoverySettings
            ?.discoveryClass?.discoveryRelation
            ?.relatedCiClassIdentifier
            .takeIf { it == item.classIdentifier }
            ?.let { tree.discoverySettings!!.discoveryClass }

        val relationsToChildren = item
                .relationships
                .filter { it.dependentIdentifierForParent }

        // A class with no entry in the tree's map is treated as having no dependent parent
        // relations.
        val relatedParentClasses = tree.dependentParentRelationshipPerSyncClass[item] ?: emptyList()

        // A class counts as dependent when at least one side is non-empty, e.g. one flagged child
        // relation and no parents.
        val hasDependent = relationsToChildren.isNotEmpty() || relatedParentClasses.isNotEmpty()

        // a discovery class that is not optional is treated just as any other dependent relation
        val hasRequiredDiscovery = relatedDiscoveryClass != null && tree.discoverySettings?.discoveryIsOptional == false

        // Independent branch: no dependent relations and either no matching discovery class or an
        // optional one.
        if (!hasDependent && !hasRequiredDiscovery) {
            try {
                // Here a MissingKeyException from parsing is tolerated by the catch below, unlike
                // in the dependent branch.
                val properRelationships =
                    configuration
                        .parseIdRules(idRules)

                if (properRelationships.isEmpty()) {
                    // There's an empty 'depends_on' array, which needs to be fixed regardless of scenario
                    throw CmdbSyncConfigurationException("The CI Class '${item.resourceType.serviceNow.cmdbCiClass}' includes a 'depends_on' array in its CI Class Definition, but that array is empty. The CI Class definition must be updated to either include dependent relationships or to be an independent resource.")
                }

                // rules fulfilled by the discovery relation count as included, all others are excluded
                val excluded = properRelationships.filterNot { relation ->
                    when {
                        // Without a discovery class no rule can be fulfilled, so every parsed rule
                        // stays in the excluded list.
                        relatedDiscoveryClass == null -> false
                        // When the discovery resource is the parent, it is passed in the parent
                        // position and this class as the child.
                        relatedDiscoveryClass.discoveryRelation.discoveryResourceIsParent -> {
                            relation.ruleMatchesMetadata(
                                relatedDiscoveryClass.resourceType,
                                item.resourceType.serviceNow,
                                relatedDiscoveryClass.discoveryRelation.relationshipType,
                                sysIdToRelType,
                                classToSuperClass,
                                parentIsDiscovery = true
                            )
                        }
                        else -> {
                            // Otherwise this class is passed as the parent and the discovery
                            // resource as the child.
                            relation.ruleMatchesMetadata(
                                item.resourceType.serviceNow,
                                relatedDiscoveryClass.resourceType,
                                relatedDiscoveryClass.discoveryRelation.relationshipType,
                                sysIdToRelType,
                                classToSuperClass
                            )
                        }
                    }
                }.map { it.toString(sysIdToRelType) }
                // An independent class passes only if the discovery relation fulfils every rule;
                // for example, with two rules and one fulfilled, one rule remains and this throws.
                if (excluded.isNotEmpty()) {
                    // The advice differs by tree: built-in trees omit the option of adding a
                    // relationship to the tree.
                    throw CmdbSyncConfigurationException(
                        "The CI Class '${item.resourceType.serviceNow.cmdbCiClass}' has defined dependent relationships $excluded but none are included in the configuration. " +
                                (if (configuration.builtInTrees.contains(tree))
                                    "Add a dependency rule to the CI Class that includes a relationship defined in the tree (${item.relationships.map { it.toString() }}) or make the resource independent."
                                else
                                    "Add a dependency rule to the CI Class that includes a relationship defined in the tree (${item.relationships.map { it.toString() }}, add a relationship to the Sync Tree that fulfills an existing rule, or make the resource independent.")
                                + " Ensure the resource is uniquely identified after the change."
                        // dependencies should *not* be added to the sync tree when built-in
                    )
                }
            }catch (ex: MissingKeyException) {
                // no dependency rules, so the resource is independent
            }catch (ex: JsonException) {
                // Parse failures other than a missing key still abort the check with the parser's
                // message.
                throw CmdbSyncConfigurationException("Could not test that CI Class '${item.resourceType.serviceNow.cmdbCiClass}' has appropriate CMDB CI Class Identification Rules because its identification rules could not be parsed. ${ex.message}")
            }
        } else {
            // Dependent branch: the class needs dependency rules, so a missing key becomes the
            // configuration's missing-relationship error.
            val properRelationships = try {
                configuration
                    .parseIdRules(idRules)
            }catch (ex: MissingKeyException) {
                throw configuration.missingDependentRelationshipException(item, relatedParentClasses, relationsToChildren, relatedDiscoveryClass, tree)
            }catch (ex: JsonException) {
                throw CmdbSyncConfigurationException("Could not test that CI Class '${item.resourceType.serviceNow.cmdbCiClass}' has appropriate CMDB CI Class Identification Rules because its depends_on relationships could not be parsed. ${ex.message}")
            }

            // An empty rule list fails the same way as a missing one.
            if (properRelationships.isEmpty()) {
                // A sync class with dependent relations *must* define dependency rules
                throw configuration.missingDependentRelationshipException(item, relatedParentClasses, relationsToChildren, relatedDiscoveryClass, tree)
            }

            // Delegates the matching of parsed rules against child, parent and discovery relations
            // to the configuration, with the class-hierarchy map and the logger.
            configuration.validateDependentRelations(
                item,
                tree,
                properRelationships,
                relTypeToSysId,
                relationsToChildren,
                relatedParentClasses,
                relatedDiscoveryClass,
                classToSuperClass,
                logger
            )
        }
    }
}
