package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class PaginationControlBlock(private val counter: Ref.IntRef,
                             private val report: OrphansReport) : (Xml.Element) -> Unit
{
    override fun invoke(p1: Xml.Element)
    {
        // Unlike the two selectors, this control is visible.
        p1.attribute("id", "pagination-control_id_${counter.element++}")
        p1.attribute("visible", "true")
        p1.attribute("type", "pagination-control")

        // Paging starts at index 0 with 50 rows per page.
        report.property(p1, "start", "0")
        report.property(p1, "size", "50")
    }
}
