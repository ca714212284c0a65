package com.garterel.domainsplice.model.servicenow

/**
 * An [ElementType] that stores an element as a reference to another table
 *
 * @param table The name of the linked table
 */
data class Reference(val table:String): ElementType() {
    /**
     * Describes the linked table instead of the default data-class form.
     */
    override fun toString(): String {
        return "Reference to table $table"
    }
}
