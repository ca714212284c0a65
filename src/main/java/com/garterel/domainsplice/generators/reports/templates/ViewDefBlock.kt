package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class ViewDefBlock(private val report: OrphansReport,
                   private val resourceConfiguration: ResourceTypeConfiguration,
                   private val counter: Ref.IntRef) : (Xml.Element) -> Unit
{
    override fun invoke(p1: Xml.Element)
    {
        // The view id comes from the report and resource configuration, not from the counter.
        p1.attribute("id", report.generateViewUuid(resourceConfiguration))

        p1.element("Title", block = OrphansResourceTitle(resourceConfiguration))
        p1.element("Description", block = OrphansResourceDescription(resourceConfiguration, report))

        // Built once, so both SubjectType elements share the same filter.
        val filter = report.createUnassignedFilter(report.groupType)

        p1.emptyElement("SubjectType", block = DescendantFilterAttributes(resourceConfiguration, filter))
        p1.emptyElement("SubjectType", block = SelfFilterAttributes(resourceConfiguration, filter))

        p1.element("Usage", block = DashboardText)
        p1.element("Usage", block = ReportText)
        p1.element("Usage", block = DetailsText)
        p1.element("Usage", block = ContentText)

        // The same counter goes to Controls and then DataProviders, so any ids drawn later follow
        // the controls' ids.
        p1.element("Controls", block = ControlsBlock(counter, report, resourceConfiguration))
        p1.element("DataProviders", block = DataProviderElement(counter))
        p1.emptyElement("Presentation", block = ListTypeAttribute)
    }
}
