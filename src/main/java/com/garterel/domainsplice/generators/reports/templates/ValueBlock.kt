/*
 * Wraps the properties from PropertyBlock in a Value element; MetricItemsBlock puts one such Value
 * inside each Item and passes metric, label and configuration through unchanged.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

class ValueBlock(private val report: OrphansReport,
                 private val metric: String,
                 private val resourceConfiguration: ResourceTypeConfiguration,
                 private val label: String) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        element.element("Value", block = PropertyBlock(report, metric, resourceConfiguration, label))
    }
}
