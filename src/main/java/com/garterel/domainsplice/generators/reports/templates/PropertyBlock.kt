package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml

class PropertyBlock(private val report: OrphansReport,
                    private val metric: String,
                    private val resourceConfiguration: ResourceTypeConfiguration,
                    private val label: String) : (Xml.Element) -> Unit
{
    override fun invoke(p1: Xml.Element)
    {
        report.property(p1, "objectType", "RESOURCE")
        report.property(p1, "attributeKey", metric)
        report.property(p1, "preferredUnitId", "auto")
        report.property(p1, "isStringAttribute", "false")
        // These two kinds come from the resource's vROps type and tie the attribute to it.
        report.property(p1, "adapterKind", resourceConfiguration.vROps.type.adapterKind)
        report.property(p1, "resourceKind", resourceConfiguration.vROps.type.resourceKind)
        report.property(p1, "rollUpType", "NONE")

        // Children appear in call order, so this Property sits between rollUpType and isProperty.
        p1.element("Property", block = TransformationsBlock)

        report.property(p1, "isProperty", "false")
        report.property(p1, "displayName", label)
    }
}
