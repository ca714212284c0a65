package com.garterel.domainsplice.httpclients

/**
 * Query Separator
 *
 * Helpful for separating each query parameter
 *
 * @see Filter
 */
enum class QuerySeparator(val urlRepresentation: String)
{
    /**
     * With OR, the filters join as "a=1^ORb=2".
     */
    AND("^"), OR("^OR")
}
