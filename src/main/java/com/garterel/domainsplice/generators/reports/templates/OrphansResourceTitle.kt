/*
 * Writes a title made from the resource type's kind plus " Orphans", e.g. "Datastore Orphans",
 * into the given element.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

internal class OrphansResourceTitle(private val resourceConfiguration: ResourceTypeConfiguration) : (Xml.Element) -> Unit {
    override fun invoke(element: Xml.Element) {
        element.text("${resourceConfiguration.vROps.type.resourceKind} Orphans")
    }
}
