/*
 * Error raised when a named element is absent from a table, naming both in its message.
 */
package com.garterel.domainsplice.configuration

class ColumnDoesNotExistException(table: String, column: String): ConfigurationException("Element '$column' does not exist in table '$table'.")
