package com.garterel.domainsplice.helper

/**
 * Human label of a ServiceNow element name, e.g. "assigned_to.name" gives "Assigned To Name".
 */
fun toLabel(key: String): String = key.split('_', '.').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
