/*
 * Wraps a resource's name as an empty-keyed string field for lookups.
 */
package com.garterel.domainsplice.model.vrops

class VROpsName(value: String) : VROpsField("", VROpsStringFieldValue(value))
