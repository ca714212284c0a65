/*
 * Marks an empty XML element with type="list"; it takes no state, so the single object can be
 * reused anywhere.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

internal object ListTypeAttribute : (Xml.EmptyElement) -> Unit {
    override fun invoke(emptyElement: Xml.EmptyElement) {
        emptyElement.attribute("type", "list")
    }
}
