package com.garterel.domainsplice.model.servicenow

/**
 * Contains basic information about a field in the ServiceNow table
 *
 * @see ElementType
 * @see Primitive
 * @see Reference
 */
data class ElementMetadata(val name: String, val type: ElementType)
