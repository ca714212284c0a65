/*
 * Metric holding a Double, also wrapped as a number field value.
 */
package com.garterel.domainsplice.model.vrops

class VROpsDoubleMetric(key: String, val data: Double): VROpsMetric(key, VROpsNumberFieldValue(data))
