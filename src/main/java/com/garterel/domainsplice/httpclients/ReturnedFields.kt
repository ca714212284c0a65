package com.garterel.domainsplice.httpclients

/**
 * Returned Fields
 *
 * Represents a set of return options
 */
class ReturnedFields: ListRequestParameter<String>() {

    override val parameterName: String = "sysparm_fields"
    override val separator: String = ","

}
