/*
 * Sets the attributes of an empty XML element that selects resources of one adapter kind and
 * resource kind through a "descendant" filter. Both kinds come from the resource type's vROps
 * settings, and the filter string is used as given. It matches SelfFilterAttributes except for the
 * "type" value.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

internal class DescendantFilterAttributes(private val resourceConfiguration: ResourceTypeConfiguration,
                                          private val filter: String) : (Xml.EmptyElement) -> Unit {
    override fun invoke(emptyElement: Xml.EmptyElement) {
        emptyElement.apply {
            attribute("adapterKind", resourceConfiguration.vROps.type.adapterKind)
            attribute("resourceKind", resourceConfiguration.vROps.type.resourceKind)
            attribute("type", "descendant")
            // The filter text is placed between double brackets as is, so a filter string F
            // becomes the attribute value [[F]].
            attribute("filter", "[[${filter}]]")
        }
    }
}
