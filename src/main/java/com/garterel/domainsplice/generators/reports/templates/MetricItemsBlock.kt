/*
 * Writes one Item per metric and label pair from report.getApplicableMetrics for the resource
 * type, with each Item wrapping a Value built by ValueBlock.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

class MetricItemsBlock(private val report: OrphansReport,
                       private val resourceConfiguration: ResourceTypeConfiguration) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        // If no metric applies, no Item children are added.
        report.getApplicableMetrics(resourceConfiguration).forEach { (metric, label) ->
            element.element("Item", block = ValueBlock(report, metric, resourceConfiguration, label))
        }
    }
}
