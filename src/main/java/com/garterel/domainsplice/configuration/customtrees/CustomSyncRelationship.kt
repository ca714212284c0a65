/*
 * Describes a custom sync relationship to a child class, adding a relationship type and two
 * dependent-identifier flags to the base relationship. Two instances are equal when the child
 * class identifier, relationship type, depth and both flags all match. Because the type and the
 * flags are var, two instances can stop being equal after either is changed.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbRelationship

class CustomSyncRelationship(
    childClassIdentifier: String,
    override var relationshipType: String = "",
    depth: Int = 10
) : AbstractCmdbRelationship(childClassIdentifier, depth) {
    override var dependentIdentifierForChild: Boolean = false
    override var dependentIdentifierForParent: Boolean = false

    /**
     * An instance of any other AbstractCmdbRelationship subclass is never equal to this one, even
     * when its fields are identical.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            !is CustomSyncRelationship -> false
            else -> {
                other.childClassIdentifier == childClassIdentifier
                        && relationshipType == other.relationshipType
                        && depth == other.depth
                        && dependentIdentifierForChild == other.dependentIdentifierForChild
                        && dependentIdentifierForParent == other.dependentIdentifierForParent
            }
        }
    }
}
