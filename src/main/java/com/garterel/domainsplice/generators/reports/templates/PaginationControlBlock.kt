/*
 * Builds the visible pagination control, taking its id from the shared counter and writing start 0
 * and size 50 as properties through report.property.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class PaginationControlBlock(private val counter: Ref.IntRef,
                             private val report: OrphansReport) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        element.attribute("id", "pagination-control_id_${counter.element++}")
        element.attribute("visible", "true")
        element.attribute("type", "pagination-control")

        report.property(element, "start", "0")
        report.property(element, "size", "50")
    }
}
