/*
 * Common shape of a resource: identity, name, and read-only property and metric collections that
 * callers extend through addProperties and addMetrics.
 */
package com.garterel.domainsplice.model.vrops

interface IVROpsResource {
    val uuid: String
    val name: String
    val properties: Collection<VROpsProperty>
    val metrics: Collection<VROpsMetric>

    fun addProperties(properties: Collection<VROpsProperty>)
    fun addMetrics(metrics: Collection<VROpsMetric>)
}
