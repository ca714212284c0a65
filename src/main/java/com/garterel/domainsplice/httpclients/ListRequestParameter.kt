package com.garterel.domainsplice.httpclients

/**
 * List Request Parameter
 *
 * The 'toString()' method builds the URL parameter for a list of items.
 */
abstract class ListRequestParameter<T>: RequestParameter()
{

    protected abstract val separator: String

    /**
     * This is a set, so adding an equal item again has no effect. Items join in insertion order.
     */
    private val items: MutableSet<T> = mutableSetOf()

    fun add(item: T): ListRequestParameter<T>
    {
        items.add(item)
        return this
    }

    /**
     * With no items, this renders an empty string rather than a bare "name=".
     */
    override fun toString(): String =
        if(items.any()) "${parameterName}=${items.joinToString(separator)}"
        else ""

}
