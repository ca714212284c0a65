package com.garterel.domainsplice.httpclients

/**
 * Limit
 *
 * Represents a limit option for sysparm_limit
 */
class Limit(limit: Int): SimpleRequestParameter() {

    /**
     * For example, Limit(100) sends sysparm_limit=100. The value is not range-checked.
     */
    override val parameterName: String = "sysparm_limit"
    override val value: String = limit.toString()

}
