package com.garterel.domainsplice.model.servicenow

/**
 * The information needed to determine the field type of an element in ServiceNow
 *
 * @see ElementMetadata
 */
sealed class ElementType
