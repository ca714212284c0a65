/*
 * Fills one view definition for a resource type: id, title and description, two SubjectType
 * entries, four Usage entries, then controls, data providers and presentation.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class ViewDefBlock(private val report: OrphansReport,
                   private val resourceConfiguration: ResourceTypeConfiguration,
                   private val counter: Ref.IntRef) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        // The id comes from report.generateViewUuid for this configuration, not from the counter.
        element.attribute("id", report.generateViewUuid(resourceConfiguration))

        element.element("Title", block = OrphansResourceTitle(resourceConfiguration))
        element.element("Description", block = OrphansResourceDescription(resourceConfiguration, report))

        // One filter, built from the report's groupType, is shared by the descendant and self
        // SubjectType entries.
        val filter = report.createUnassignedFilter(report.groupType)

        element.emptyElement("SubjectType", block = DescendantFilterAttributes(resourceConfiguration, filter))
        element.emptyElement("SubjectType", block = SelfFilterAttributes(resourceConfiguration, filter))

        element.element("Usage", block = DashboardText)
        element.element("Usage", block = ReportText)
        element.element("Usage", block = DetailsText)
        element.element("Usage", block = ContentText)

        // The three control ids take counter values before DataProviderElement is handed the same
        // counter, so moving this line below the next one changes the numbering.
        element.element("Controls", block = ControlsBlock(counter, report, resourceConfiguration))
        element.element("DataProviders", block = DataProviderElement(counter))
        element.emptyElement("Presentation", block = ListTypeAttribute)
    }
}
