/*
 * Wraps a resource's uuid as an empty-keyed string field for lookups.
 */
package com.garterel.domainsplice.model.vrops

class VROpsUUID(value: String) : VROpsField("", VROpsStringFieldValue(value))
