/*
 * Pairs a table name with an operation, and prints the operation lowercased in the default locale.
 */
package com.garterel.domainsplice.configuration

import java.util.Locale

internal data class Acl(val table: String, val operation: AclOperation) {
    override fun toString(): String {
        return "[Name: $table, Operation: ${operation.name.lowercase(Locale.getDefault())}]"
    }
}
