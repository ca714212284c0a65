/*
 * Wraps a literal configured string as an empty-keyed field value.
 */
package com.garterel.domainsplice.model.vrops

class VROpsStaticString(value: String) : VROpsField("", VROpsStringFieldValue(value))
