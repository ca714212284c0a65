/*
 * Adds an empty "DataProvider" child to the given element and fills its attributes through
 * ListViewAttributes, using the counter it was built with.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

internal class DataProviderElement(private val counter: Ref.IntRef) : (Xml.Element) -> Unit {
    override fun invoke(element: Xml.Element) {
        // Passing the same counter on means each DataProvider built this way takes the next
        // list-view id from the shared sequence.
        element.emptyElement("DataProvider") { ListViewAttributes(counter)(this) }
    }
}
