/*
 * Indexes a table's element metadata by name; unknown names look up as null.
 */
package com.garterel.domainsplice.model.servicenow

class TableMetadata(
    val name: String,
    elementsMetadata: List<ElementMetadata>
) {
    /**
     * With duplicate names, the last element wins.
     */
    private val elementsMetadata = elementsMetadata.associateBy { it.name }

    fun getElementMetadata(name: String): ElementMetadata? {
        return elementsMetadata[name]
    }
}
