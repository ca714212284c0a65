/*
 * A platform metric whose string value is wrapped in VROpsStringFieldValue.
 */
package com.garterel.domainsplice.model.vrops

class VROpsStringMetric(key: String, value: String) : VROpsMetric(key, VROpsStringFieldValue(value))
