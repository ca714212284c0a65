package com.garterel.domainsplice.model.servicenow

/**
 * An [ElementType] that stores a simple value as a String without argument
 *
 * @param internalType The type as it is returned from ServiceNow
 */
data class Primitive(val internalType:String): ElementType() {
    /**
     * Prints the raw ServiceNow type string rather than the data-class form.
     */
    override fun toString(): String {
        return internalType
    }
}
