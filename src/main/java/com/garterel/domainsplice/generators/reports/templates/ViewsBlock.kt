package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

/**
 * One list view per resource type that is part of a hierarchy containing the group type.
 */
class ViewsBlock(private val resourceTypeConfigurations: List<ResourceTypeConfiguration>,
                 private val report: OrphansReport,
                 private val counter: Ref.IntRef) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        resourceTypeConfigurations.forEach { element.element("ViewDef", block = ViewDefBlock(report, it, counter)) }
    }
}
