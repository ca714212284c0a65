package com.garterel.domainsplice.httpclients

/**
 * Has Value
 *
 * Represents a has value filter for a sysparm_query
 */
class HasValue(val column: String, val value: String): Filter() {

    /**
     * For example, HasValue("name", "web01") renders "name=web01". No escaping is applied here.
     */
    override fun toString(): String = "$column=$value"

}
