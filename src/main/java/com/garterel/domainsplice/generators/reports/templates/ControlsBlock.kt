/*
 * Emits a view's three Control children in a fixed order: time interval, attributes selector, then
 * pagination.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

class ControlsBlock(private val counter: Ref.IntRef,
                    private val report: OrphansReport,
                    private val resourceConfiguration: ResourceTypeConfiguration) : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        // All three controls draw ids from the same counter in this order, so a counter at n gives
        // them suffixes n, n+1 and n+2; reordering these lines changes which control gets which
        // id.
        element.element("Control", block = TimeIntervalSelectorBlock(counter, report))
        element.element("Control", block = AttributesSelectorBlock(counter, report, resourceConfiguration))
        element.element("Control", block = PaginationControlBlock(counter, report))
    }
}
