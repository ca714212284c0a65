/*
 * Sets the attributes of an empty XML element that selects resources of one adapter kind and
 * resource kind through a "self" filter. It differs from DescendantFilterAttributes only in that
 * type value.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

internal class SelfFilterAttributes(private val resourceConfiguration: ResourceTypeConfiguration,
                                    private val filter: String) : (Xml.EmptyElement) -> Unit {
    override fun invoke(emptyElement: Xml.EmptyElement) {
        emptyElement.apply {
            attribute("adapterKind", resourceConfiguration.vROps.type.adapterKind)
            attribute("resourceKind",  resourceConfiguration.vROps.type.resourceKind)
            attribute("type", "self")
            // As in the descendant form, a filter string F becomes [[F]] with no other change.
            attribute("filter", "[[${filter}]]")
        }
    }
}
