/*
 * Gives an empty XML element a "list-view" data type and a numbered id taken from a counter shared
 * by its callers.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml
import kotlin.jvm.internal.Ref

internal class ListViewAttributes(private val counter: Ref.IntRef) : (Xml.EmptyElement) -> Unit {

    override fun invoke(emptyElement: Xml.EmptyElement) {
        emptyElement.attribute("dataType", "list-view")
        // Post-increment uses the current value and then advances it, so a counter at 0 yields
        // "list-view_id_0" and leaves 1 for the next call.
        emptyElement.attribute("id", "list-view_id_${counter.element++}")
    }
}
