package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

/**
 * The report definition. Its title is the report's name, by which ops-cli deletes it; it holds the
 * orphans view of each resource type and has the group type as subject.
 */
class ReportsBlock(private val report: OrphansReport,
                   private val resourceTypeConfigurations: List<ResourceTypeConfiguration>) : (Xml.Element) -> Unit
{
    override fun invoke(reports: Xml.Element)
    {
        reports.element("ReportDef") {
            // Stable id: regenerating for the same group type yields the same report id.
            attribute("id", with(report) { "${report.groupType}_orphans_report".toUUID() })
            element("Title") { text(report.name) }
            element("Description") {
                text("Lists the resources that are not associated with any ${report.groupType.resourceKind} grouping.")
            }
            emptyElement("SubjectType") {
                attributes("adapterKind" to "Container", "resourceKind" to report.groupType.resourceKind, "type" to "self")
            }
            element("Sections") {
                element("Section") {
                    attribute("type", "views")
                    resourceTypeConfigurations.forEach { report.property(this, "viewId", report.generateViewUuid(it)) }
                }
            }
        }
    }
}
