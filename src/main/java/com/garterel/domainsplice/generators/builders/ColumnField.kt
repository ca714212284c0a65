/*
 * Describes one table column by id, with an optional hidden flag and width.
 */
package com.garterel.domainsplice.generators.builders

data class ColumnField (
    val id: String,
    val hidden: Boolean = false,
    val width: Int? = null
)
