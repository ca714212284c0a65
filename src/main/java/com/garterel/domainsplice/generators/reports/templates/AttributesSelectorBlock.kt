/*
 * Builds a hidden attributes-selector control whose Property child, built by AttributeInfosBlock,
 * lists the metrics that apply to the resource type.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class AttributesSelectorBlock(private val counter: Ref.IntRef,
                              private val report: OrphansReport,
                              private val resourceConfiguration: ResourceTypeConfiguration) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        // The post-increment uses the shared counter and then advances it, so a counter at 1
        // yields attributes-selector_id_1 and leaves 2 for the next control.
        element.attribute("id", "attributes-selector_id_${counter.element++}")
        element.attribute("visible", "false")
        element.attribute("type", "attributes-selector")

        element.element("Property", block = AttributeInfosBlock(report, resourceConfiguration))
    }
}
