/*
 * A platform property whose string value is wrapped in VROpsStringFieldValue.
 */
package com.garterel.domainsplice.model.vrops

class VROpsStringProperty(key: String, value: String) : VROpsProperty(key, VROpsStringFieldValue(value))
