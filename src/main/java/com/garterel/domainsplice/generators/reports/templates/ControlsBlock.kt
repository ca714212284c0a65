package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class ControlsBlock(private val counter: Ref.IntRef,
                    private val report: OrphansReport,
                    private val resourceConfiguration: ResourceTypeConfiguration) : (Xml.Element) -> Unit
{
    override fun invoke(p1: Xml.Element)
    {
        // Each control takes the next counter value in call order; from 0 the ids end in _0, _1,
        // _2.
        p1.element("Control", block = TimeIntervalSelectorBlock(counter, report))
        p1.element("Control", block = AttributesSelectorBlock(counter, report, resourceConfiguration))
        p1.element("Control", block = PaginationControlBlock(counter, report))
    }
}
