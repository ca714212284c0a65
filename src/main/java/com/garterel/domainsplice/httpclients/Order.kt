package com.garterel.domainsplice.httpclients

/**
 *  Which way a field is to be ordered
 *
 * @see OrderBy
 */
enum class Order
{
    // OrderBy picks its query prefix from this value.
    ASCENDING,DESCENDING
}
