/*
 * Writes a one-sentence description of the orphans view for one resource type. It names that
 * type's resource kind and the report's group type kind.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

internal class OrphansResourceDescription(private val resourceConfiguration: ResourceTypeConfiguration,
                                          private val report: OrphansReport) : (Xml.Element) -> Unit {
    override fun invoke(element: Xml.Element) {
        with(element) {
            // For kinds "VirtualMachine" and "Cluster" this reads "Displays a list of
            // VirtualMachine resources that are not associated with any Cluster grouping."
            text("Displays a list of ${resourceConfiguration.vROps.type.resourceKind} " +
                 "resources that are not associated with any ${report.groupType.resourceKind} grouping.")
        }
    }
}
