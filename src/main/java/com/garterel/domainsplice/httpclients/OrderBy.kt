package com.garterel.domainsplice.httpclients

/**
 * Order By
 *
 * Represents an order by filter for a sysparm_query
 */
class OrderBy(val column: String, val order: Order): Filter() {
    /**
     * The column is appended with no separator, e.g. OrderBy("name", DESCENDING) renders
     * "ORDERBYDESCname".
     */
    override fun toString(): String =
        when(order) {
            Order.ASCENDING -> "ORDERBY$column"
            Order.DESCENDING -> "ORDERBYDESC$column"
        }
}
