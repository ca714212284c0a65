/*
 * Property holding a Double, also wrapped as a number field value.
 */
package com.garterel.domainsplice.model.vrops

class VROpsDoubleProperty(key: String, val data: Double): VROpsProperty(key, VROpsNumberFieldValue(data))
