package com.garterel.domainsplice.httpclients

/**
 * Filter
 *
 * Represents a filter for a sysparm_query
 */
sealed class Filter
{
    // Each subclass must render its own query fragment, because Query joins these strings
    // directly.
    abstract override fun toString(): String
}
