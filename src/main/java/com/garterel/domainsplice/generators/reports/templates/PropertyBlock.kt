/*
 * Writes the properties that describe one metric column: the attribute key and display name come
 * from the constructor, the adapter and resource kinds from the vROps type of the resource
 * configuration, and the rest are constants.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

class PropertyBlock(private val report: OrphansReport,
                    private val metric: String,
                    private val resourceConfiguration: ResourceTypeConfiguration,
                    private val label: String) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        report.property(element, "objectType", "RESOURCE")
        report.property(element, "attributeKey", metric)
        report.property(element, "preferredUnitId", "auto")
        report.property(element, "isStringAttribute", "false")
        report.property(element, "adapterKind", resourceConfiguration.vROps.type.adapterKind)
        report.property(element, "resourceKind", resourceConfiguration.vROps.type.resourceKind)
        report.property(element, "rollUpType", "NONE")

        // Children are written in call order, so the transformations Property stays between
        // rollUpType and isProperty; moving this line moves it in the output.
        element.element("Property", block = TransformationsBlock)

        report.property(element, "isProperty", "false")
        report.property(element, "displayName", label)
    }
}
