/*
 * Holds an adapter kind and resource kind pair, printed as adapterKind::resourceKind. Jackson
 * builds it through VROpsResourceTypeDeserializer.
 */
package com.garterel.domainsplice.model.vrops

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Class use to represent Resource Types returned from Aria Operations
 */
@JsonDeserialize(using = VROpsResourceTypeDeserializer::class)
data class VROpsResourceType(override val adapterKind: String, override val resourceKind: String) : IVROpsResourceType {
    override fun toString(): String {
        return "$adapterKind::$resourceKind"
    }

    override fun hashCode(): Int {
        return resourceKind.hashCode() * adapterKind.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Any IVROpsResourceType with both kinds equal counts as equal, not only this class.
        return other is IVROpsResourceType && other.adapterKind == this.adapterKind && other.resourceKind == this.resourceKind
    }
}
