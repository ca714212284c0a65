/*
 * Renders a named request parameter as name=value text; subclasses supply the value.
 */
package com.garterel.domainsplice.httpclients

abstract class SimpleRequestParameter : RequestParameter() {
    protected abstract val value: String
    override fun toString(): String {
        return "$parameterName=$value"
    }
}
