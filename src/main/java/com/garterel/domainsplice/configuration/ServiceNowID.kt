/*
 * Wraps a single ServiceNow column name as a value with data-class equality.
 */
package com.garterel.domainsplice.configuration

data class ServiceNowID(val column: String)
