/*
 * Builds a hidden time-interval-selector control with the next id from the shared counter and an
 * interval given as unit DAYS with count 7.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class TimeIntervalSelectorBlock(private val counter: Ref.IntRef,
                                private val report: OrphansReport) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        element.attribute("id", "time-interval-selector_id_${counter.element++}")
        element.attribute("visible", "false")
        element.attribute("type", "time-interval-selector")

        // Unit and count are separate properties, so both must change together to express another
        // interval.
        report.property(element, "unit", "DAYS")
        report.property(element, "count", "7")
    }
}
