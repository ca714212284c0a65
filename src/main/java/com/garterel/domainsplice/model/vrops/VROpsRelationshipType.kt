/*
 * Relationship directions: parent, child, descendant, or all of them.
 */
package com.garterel.domainsplice.model.vrops

enum class VROpsRelationshipType {
    PARENT,
    CHILD,
    DESCENDANT,
    ALL
}
