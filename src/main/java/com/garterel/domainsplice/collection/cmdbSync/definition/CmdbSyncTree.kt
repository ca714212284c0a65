package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.model.vrops.VROpsResourceType

/**
 * Tree structure that contains all the classes that are related to each other. Helps validate there are no
 * orphan classes
 */
open class CmdbSyncTree(val treeName: String, val syncClasses: List<AbstractCmdbCiSyncClass>, val discoverySettings: CmdbDiscoverySettings? = null) {
    /**
     * associateBy keeps the last class for a repeated identifier, so duplicates collapse silently.
     */
    private val identifierToCiClass = syncClasses.associateBy { it.classIdentifier }
    /**
     * A class sharing its vROps type with a later class is dropped here, and so is left out of the
     * dependent-parent map.
     */
    val syncClassesByVROpsType: Map<VROpsResourceType, AbstractCmdbCiSyncClass> = syncClasses.associateBy { it.resourceType.vROps }

    /**
     * This block must stay below both maps, since Kotlin runs initializers in order and the checks
     * read those maps.
     */
    init {
        validateAgainstCyclicDependencies()
        validateDiscoveryClass()
    }

    /**
     * Gets the sync class based on its unique identifier
     */
    fun getCiClassByIdentifier(identifier: String): AbstractCmdbCiSyncClass {
        return identifierToCiClass[identifier] ?: throw ConfigurationException("Attempted to get CI Class with identifier '${identifier}' from tree $treeName but no identifiers exist with that name.")
    }

    /**
     * Gets the sync class based on its unique identifier
     */
    fun getCiClassByIdentifierNullable(identifier: String): AbstractCmdbCiSyncClass? {
        return identifierToCiClass[identifier]
    }

    override fun toString(): String {
        return treeName
    }

    /**
     * In order for mapping of vrops resources to servicenow ci's we need to iterate down the tree and make sure we aren't
     * getting stuck in a loop when attempting to claim a given ci
     */
    private fun validateAgainstCyclicDependencies() {
        // Each class starts its own walk with a list holding only its own type.
        syncClasses.forEach { syncClass ->
            validateSyncClassRelationships(syncClass, mutableListOf(syncClass.resourceType))
        }
    }

    private fun validateDiscoveryClass() {
        if (discoverySettings?.discoveryClass == null) {
            return
        }

        try {
            this.getCiClassByIdentifier(discoverySettings.discoveryClass.discoveryRelation.relatedCiClassIdentifier)
        }
        catch (e: ConfigurationException) {
            // Rethrown so the message names the discovery type and this tree.
            throw ConfigurationException("Related discovery type '${discoverySettings.discoveryClass.discoveryRelation.relatedCiClassIdentifier}' is not part of the sync class for tree $this")
        }

    }

    /**
     * Types are never removed after a branch returns, so a type reached twice from one start, even
     * through separate branches, is reported as a cycle.
     */
    private fun validateSyncClassRelationships(syncClass: AbstractCmdbCiSyncClass, alreadyEncounteredTypes: MutableList<SyncedResourceType>) {
        // Every child identifier must exist in this tree, dependent or not, or
        // getCiClassByIdentifier throws.
        syncClass.relationships.forEach { cmdbRelationship ->
            val childCiClass = this.getCiClassByIdentifier(cmdbRelationship.childClassIdentifier)
            if (cmdbRelationship.dependentIdentifierForParent) {
                if (alreadyEncounteredTypes.contains(childCiClass.resourceType)) {
                    throw ConfigurationException("Detected a cyclic dependency tree including types $alreadyEncounteredTypes")
                }

                val relatedSyncClass = syncClassesByVROpsType[childCiClass.resourceType.vROps] ?: throw ConfigurationException("Relationships on sync class ${syncClass.resourceType.serviceNow.cmdbCiClass} contains a dependent relationship to a sync class that is not part of the same sync tree: ${childCiClass.resourceType.serviceNow.cmdbCiClass}")
                alreadyEncounteredTypes.add(relatedSyncClass.resourceType)
                validateSyncClassRelationships(relatedSyncClass, alreadyEncounteredTypes)
            }
        }

        // Recomputed on each recursive call; parents found through dependentIdentifierForChild are
        // walked upward too.
        val parentRelations = dependentParentRelationshipPerSyncClass[syncClass]
        if (parentRelations != null) {
            parentRelations.forEach { parentSyncClass ->
                if (alreadyEncounteredTypes.contains(parentSyncClass.resourceType)) {
                    throw ConfigurationException("Detected a cyclic dependency tree including types $alreadyEncounteredTypes")
                }
                alreadyEncounteredTypes.add(parentSyncClass.resourceType)
                validateSyncClassRelationships(parentSyncClass, alreadyEncounteredTypes)
            }
        }
    }

    /**
     * A dependent relationship is a lookup between two CI types where normally the CI type with a dependency on another
     * would be responsible for creating a relationship (e.g. virtual machine -> host relationship), however certain hierarchies with
     * only optional relationships would not be able to maintain this properly without both being able to determine the relationship.
     * To determine this relationship where a CI does not create relationships, we iterate all relationships for CI types and
     * see if there are any dependent relationships where a parent can be found for the given type.
     */
    internal val dependentParentRelationshipPerSyncClass: Map<AbstractCmdbCiSyncClass, List<AbstractCmdbCiSyncClass>> get() {
        // Every class gets an entry, possibly empty. A class whose relationship names identifier X
        // with dependentIdentifierForChild set is listed as a parent of X.
        return syncClassesByVROpsType.values.associateWith { syncClass ->
            syncClassesByVROpsType.values.filter { potentialParentSyncClass ->
                potentialParentSyncClass.relationships.any { it.dependentIdentifierForChild && it.childClassIdentifier == syncClass.classIdentifier}
            }
        }
    }

    fun getParentRelationships(classIdentifier: String): List<AbstractCmdbCiSyncClass> =
        dependentParentRelationshipPerSyncClass[getCiClassByIdentifier(classIdentifier)].orEmpty()
}
