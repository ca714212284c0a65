package com.garterel.domainsplice.httpclients

/**
 * Query
 *
 * Represents an option for the sysparm_query
 */
class Query(separator: QuerySeparator = QuerySeparator.AND): ListRequestParameter<Filter>() {
    override val parameterName: String = "sysparm_query"
    /**
     * With the default AND, the filters join as "a=1^b=2".
     */
    override val separator: String = separator.urlRepresentation
}
