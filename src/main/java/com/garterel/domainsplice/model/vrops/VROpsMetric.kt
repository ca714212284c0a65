/*
 * Sealed base for metric fields, each pairing a key with a field value.
 */
package com.garterel.domainsplice.model.vrops

sealed class VROpsMetric(key: String, value: VROpsFieldValue) : VROpsField(key, value)
