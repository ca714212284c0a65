/*
 * Pairs a ServiceNow column name with its string value, compared by value.
 */
package com.garterel.domainsplice.model.servicenow

data class ServiceNowColumn(val key: String, val value: String)
