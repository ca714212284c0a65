package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class ReportBlock(private val report: OrphansReport,
                  private val resourceConfiguration: ResourceTypeConfiguration,
                  private val counter: Ref.IntRef) : (Xml.Element).() -> Unit
{
    override fun invoke(p1: Xml.Element)
    {
        // The view id comes from the report and resource configuration, not from the counter.
        p1.attribute("id", report.generateViewUuid(resourceConfiguration))

        p1.element("Title", block = TitleBlock(resourceConfiguration))
        p1.element("Description", block = DescriptionBlock(resourceConfiguration, report))

        // Built once, so both SubjectType elements share the same filter.
        val filter = report.createUnassignedFilter(report.groupType)

        p1.emptyElement("SubjectType", block = SubjectTypeFirstBlock(resourceConfiguration, filter))
        p1.emptyElement("SubjectType", block = SubjectTypeSecondBlock(resourceConfiguration, filter))

        p1.element("Usage", block = UsageFirstBlock)
        p1.element("Usage", block = UsageSecondBlock)
        p1.element("Usage", block = UsageThirdBlock)
        p1.element("Usage", block = UsageFourthBlock)

        // The same counter goes to Controls and then DataProviders, so any ids drawn later follow
        // the controls' ids.
        p1.element("Controls", block = ControlsBlock(counter, report, resourceConfiguration))
        p1.element("DataProviders", block = DataProvidersBlock(counter))
        p1.emptyElement("Presentation", block = PresentationBlock)
    }
}
