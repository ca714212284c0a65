/*
 * Names the two relationship layouts; toString returns the stored value.
 */
package com.garterel.domainsplice.generators.builders

enum class EnvironmentLayout(val value: String) {
    GRAPH("relationshipTopology"),
    TREE("relationshipTree");

    override fun toString(): String = value
}
