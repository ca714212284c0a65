/*
 * Renders a filter clause as the column, LIKE and the value joined with no separators or quoting.
 */
package com.garterel.domainsplice.httpclients

class Contains(val column: String, val value: String) : Filter() {
    override fun toString(): String {
        return "${column}LIKE$value"
    }
}
