/*
 * Works out from ServiceNow CI class metadata how one parent-to-child link in a CmdbSyncTree is
 * written: whether either side is a dependent identifier of the other, and which relationship type
 * name to use. initRelationInfo is the entry point. It sets the two dependency flags before it
 * settles relationshipType, so while that type is still blank the dependency checks accept a rule
 * of any relation type. Each private helper walks one array in the metadata JSON and compares
 * class names against a superclass hierarchy. Malformed JSON counts as no match rather than as an
 * error.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

import com.garterel.domainsplice.configuration.CmdbSyncConfiguration
import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.toSysId
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The child is kept as an identifier and looked up through the tree's getCiClassByIdentifier each
 * time it is needed, not cached.
 */
abstract class AbstractCmdbRelationship (
    val childClassIdentifier: String,
    val depth: Int,
    val customRelationshipCalculation: ((VROpsClient, Map<String, List<VROpsResource>>) -> Map<String, Set<String>>)? = null
) {
    /**
     * A blank value means no type was configured: initRelationInfo then fills it from the
     * metadata, while a configured value is only checked against it.
     */
    abstract var relationshipType: String
    /**
     * Set by initRelationInfo when the parent's depends_on rules name the child class.
     */
    abstract var dependentIdentifierForParent: Boolean
    /**
     * Set by initRelationInfo when the child's depends_on rules name the parent class.
     */
    abstract var dependentIdentifierForChild: Boolean
    override fun toString(): String {
        return "$relationshipType $childClassIdentifier"
    }
    fun toStringWithParent(tree: CmdbSyncTree, parentClass: SyncedResourceType): String {
        return "Parent: ${parentClass.serviceNow.cmdbCiClass} Child: ${tree.getCiClassByIdentifier(childClassIdentifier).resourceType.serviceNow.cmdbCiClass} Type: $relationshipType"
    }

    /*
     """Determines if this is dependent identifier for parent or child and also resolves relationshipType info"""
    */
    internal fun initRelationInfo(
        tree: CmdbSyncTree,
        resourceType: SyncedResourceType,
        classMetadata: ObjectNode,
        metadataByType: Map<ServiceNowResourceType, ObjectNode>,
        sysIdToRelationshipType: Map<String, String>,
        classToSuperClass: Map<String, String>
    ) {
        // These two run before relationshipType is resolved below. With a blank configured type
        // they match any relation type; with a configured type only rules of that type count.
        dependentIdentifierForParent = isDependencyOfParent(tree, classMetadata, sysIdToRelationshipType, classToSuperClass)
        dependentIdentifierForChild = isDependencyOfChild(tree, resourceType, metadataByType, sysIdToRelationshipType, classToSuperClass)

        // check for the right relationship type
        val relationshipTypes = getRelationshipTypeSysIds(tree, classMetadata, classToSuperClass).mapNotNull { sysIdToRelationshipType[it] }.toSet()

        val childClass = tree.getCiClassByIdentifier(childClassIdentifier)
        if(relationshipType.isBlank()) {
            // With a blank configured type the metadata must offer exactly one candidate:
            // candidates {A} make the type A, while {} or {A, B} throw ConfigurationException.
            when(relationshipTypes.size) {
                0 -> throw ConfigurationException("The CI Class metadata does not contain a relationship rule for child CI Class '${childClass.resourceType.serviceNow}' or the relation_type attribute for it was null (meaning it is not present in the cmdb_rel_type table). Remove this relationship from the custom tree or add/fix the relationship in the CI Class definition.")
                1 -> {
                    relationshipType = relationshipTypes.first()
                }
                else -> throw ConfigurationException("The CI Class metadata contains ${relationshipTypes.size} relationship rules for child CI Class '${childClass.resourceType.serviceNow}'. You must supply a relationshipType in the tree's configuration file since there are multiple options. Options for this class include $relationshipTypes.")
            }
        } else {
            // A configured type must be among the candidates; the three branches below differ only
            // in the advice given in the message.
            if(!relationshipTypes.contains(relationshipType)) {
                if(relationshipTypes.size == 1) {
                    throw ConfigurationException("Relationship {$relationshipType with child '$childClassIdentifier'} is defined in the tree definition, however " +
                            "the CI Class definition does not include that 'relation_type' on any defined relationships. Remove " +
                            "the 'relationshipType' from the tree definition to use the default, change the 'relation_type' " +
                            "to '${relationshipTypes.first()}', or change the CMDB CI Class definition to include the requested " +
                            "'relation_type'.")
                } else if(relationshipTypes.isEmpty()) {
                    throw ConfigurationException("Relationship to {$relationshipType with child '$childClassIdentifier'} is defined in the tree definition, however " +
                            "the CI Class definition does not include that 'relation_type' on any defined relationships. Remove " +
                            "the 'relationshipType' from the tree definition to use the default or change the CMDB CI Class definition to include the requested " +
                            "'relation_type'.")
                } else {
                    throw ConfigurationException("Relationship to {$relationshipType with child '$childClassIdentifier'} is defined in the tree definition, however " +
                            "the CI Class definition does not include that 'relation_type' on any defined relationships. Change " +
                            "the 'relation_type' to a type occurring in the class definition '$relationshipTypes', or change the CMDB CI Class definition to include the requested " +
                            "'relation_type'.")
                }
            }
        }
    }

    private fun isDependencyOfParent(
        tree: CmdbSyncTree,
        classMetadata: ObjectNode,
        sysIdToRelationshipType: Map<String, String>,
        classToSuperClass: Map<String, String>
    ): Boolean {
        try {
            // The non-local return exits on the first rule whose child is in the child class's
            // hierarchy and whose relation type is acceptable. A missing or non-array path falls
            // through to false.
            classMetadata.asDocumentRoot().dig("result", "identification_rules", "depends_on").asJsonArray().forEach { dependsOnRule ->
                try {
                    val obj = dependsOnRule.asJsonObject()
                    val childClass = obj.dig("child").asString()
                    val referencedClass = tree.getCiClassByIdentifier(childClassIdentifier).resourceType.serviceNow.cmdbCiClass
                    val hierarchy = CmdbSyncConfiguration.getSuperClassesHierarchy(classToSuperClass, referencedClass, null)

                    if (hierarchy.contains(childClass) && acceptableRelationType(obj, sysIdToRelationshipType)) {
                        return true
                    }
                }catch (e: JsonException) {
                    // swallow errors and go to next rule
                }
            }
        }catch(e: JsonException) {
            // swallow errors
        }

        return false
    }

    private fun isDependencyOfChild(
        tree: CmdbSyncTree,
        resourceType: SyncedResourceType,
        metadataByType: Map<ServiceNowResourceType, ObjectNode>,
        sysIdToRelationshipType: Map<String, String>,
        classToSuperClass: Map<String, String>
    ): Boolean {
        val childClass = tree.getCiClassByIdentifier(childClassIdentifier)

        // get metadata for child
        val childMetadata = metadataByType[childClass.resourceType.serviceNow] ?: throw ConfigurationException("Could not retrieve metadata to determine if child is a dependency.")

        try {
            // Mirrors isDependencyOfParent, but reads the child's depends_on rules and compares
            // their parent field against the parent class's hierarchy.
            childMetadata.asDocumentRoot().dig("result", "identification_rules", "depends_on").asJsonArray().forEach { dependsOnRule ->
                try {
                    val obj = dependsOnRule.asJsonObject()
                    val parentClass = obj.dig("parent").asString()

                    val hierarchy = CmdbSyncConfiguration.getSuperClassesHierarchy(classToSuperClass, resourceType.serviceNow.cmdbCiClass, null)

                    if (hierarchy.contains(parentClass) && acceptableRelationType(obj, sysIdToRelationshipType)) {
                        return true
                    }
                }catch (e: JsonException) {
                    // swallow exception and go to next rule
                }
            }
        }catch (e: JsonException) {
            // swallow exception
        }

        return false
    }

    /*
    A blank relationshipType accepts any rule; otherwise the rule's relation_type must resolve to it
     */
    private fun acceptableRelationType(relationObject: JsonObject, sysIdToRelationshipType: Map<String, String>): Boolean {
        if(relationshipType.isBlank()) return true

        // A missing relation_type throws JsonException here, and the callers catch it so that rule
        // is skipped.
        val relationshipTypeSysId = relationObject.dig("relation_type").asString()

        // The rule's value is normalised with toSysId before the lookup, so the comparison is made
        // on type names.
        val matchedRelationship =
            sysIdToRelationshipType[relationshipTypeSysId.toSysId()]

        return matchedRelationship == relationshipType
    }

    private fun getRelationshipTypeSysIds(
        tree: CmdbSyncTree,
        classMetadata: ObjectNode,
        classToSuperClass: Map<String, String>
    ): List<String> {
        try {
            // Each rule whose child is in the child class's hierarchy gives its relation_type sys
            // id; rules that don't match or can't be read map to null and are dropped.
            val relationshipTypes = classMetadata.asDocumentRoot().dig("result", "relationship_rules").asJsonArray().mapNotNull { rule ->
                try {
                    val obj = rule.asJsonObject()

                    val childClass = obj.dig("child").asString()

                    val referencedClass =
                        tree.getCiClassByIdentifier(childClassIdentifier).resourceType.serviceNow.cmdbCiClass

                    val hierarchy = CmdbSyncConfiguration.getSuperClassesHierarchy(classToSuperClass, referencedClass, null)
                    if (!hierarchy.contains(childClass)) return@mapNotNull null

                    obj.dig("relation_type").asString().toSysId()
                }catch (e: JsonException) {
                    //swallow errors on individual results
                    return@mapNotNull null
                }

            }
            // An empty result, from no matching rules or from an unreadable relationship_rules
            // path, makes initRelationInfo throw a ConfigurationException whether or not a type
            // was configured.
            return relationshipTypes
        }catch(e: JsonException) {
            //swallow errors
            return emptyList()
        }
    }
}
