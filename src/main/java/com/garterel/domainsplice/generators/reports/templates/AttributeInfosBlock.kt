/*
 * Fills a Property element named attributeInfos with a List whose Item children come from
 * MetricItemsBlock, one for each metric the report finds applicable to this resource type.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

class AttributeInfosBlock(private val report: OrphansReport,
                          private val resourceConfiguration: ResourceTypeConfiguration) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        element.attribute("name", "attributeInfos")

        element.element("List", block = MetricItemsBlock(report, resourceConfiguration))
    }
}
