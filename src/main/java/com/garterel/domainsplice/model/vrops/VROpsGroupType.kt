package com.garterel.domainsplice.model.vrops

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Represents an Aria Operations ResourceGroupType
 *
 * @property resourceKind Defines the type of the group resource
 */
@JsonDeserialize(using = VROpsGroupTypeDeserializer::class)
data class VROpsGroupType(
    override val resourceKind: String) : IVROpsResourceType {

    /**
     * The adapter identifier for Container
     */
    override val adapterKind: String = "Container"

    override fun toString() : String {
        return "$adapterKind::$resourceKind"
    }

    override fun hashCode(): Int {
        // The adapter kind is fixed, so this varies only with resourceKind.
        return (resourceKind.hashCode()) * adapterKind.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Matches any IVROpsResourceType with the same kinds, not just VROpsGroupType.
        return other is IVROpsResourceType && adapterKind == other.adapterKind && resourceKind == other.resourceKind
    }
}
