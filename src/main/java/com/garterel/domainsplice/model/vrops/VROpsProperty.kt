package com.garterel.domainsplice.model.vrops

/**
 * Helper class for Aria Operations Property objects
 */
sealed class VROpsProperty(key: String, value: VROpsFieldValue) : VROpsField(key, value)
