/*
 * Models one ResourceKind element: write adds a ResourceKind child carrying the key, with each
 * metric written inside it, and returns the parent; shouldInclude reports whether any metrics
 * exist.
 */
package com.garterel.domainsplice.generators.reskndmetrics

import com.garterel.domainsplice.generators.builders.Xml

data class ResourceKindElement(
        private val key: String,
        private val metricElements: Collection<MetricKindElement>
) {

    fun write(xmlElement: Xml.Element): Xml.Element {
        return xmlElement.apply {
            element("ResourceKind") {
                attribute("resourceKindKey", key)
                metricElements.forEach { metric -> metric.write(this) }
            }
        }
    }

    fun shouldInclude(): Boolean {
        return metricElements.isNotEmpty()
    }
}
