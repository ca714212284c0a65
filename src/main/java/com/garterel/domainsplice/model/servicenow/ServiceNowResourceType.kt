/*
 * Holds a CI class name, compared by value and printed as is.
 */
package com.garterel.domainsplice.model.servicenow

data class ServiceNowResourceType (val cmdbCiClass: String) {
    override fun toString(): String {
        return cmdbCiClass
    }
}
