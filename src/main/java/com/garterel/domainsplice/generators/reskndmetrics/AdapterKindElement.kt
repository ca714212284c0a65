/*
 * Writes an AdapterKind element carrying adapterKindKey, nesting only the resource kinds whose
 * shouldInclude is true.
 */
package com.garterel.domainsplice.generators.reskndmetrics

import com.garterel.domainsplice.generators.builders.Xml

data class AdapterKindElement(
    private val key: String,
    private val resourceKindElements: Collection<ResourceKindElement>
) {

    fun write(xmlElement: Xml.Element) = xmlElement.apply {
        element("AdapterKind") {
            this.attribute("adapterKindKey", key)
            resourceKindElements.filter { it.shouldInclude() }.forEach { it.write(this) }
        }
    }

    /**
     * True if at least one resource kind would be written; an empty collection gives false.
     */
    fun shouldInclude() = resourceKindElements.any { it.shouldInclude() }
}
