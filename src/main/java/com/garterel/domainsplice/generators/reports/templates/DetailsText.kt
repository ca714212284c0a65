/*
 * Supplies the fixed text "details" for any XML element it is applied to, usable as an
 * element-building function.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

internal object DetailsText : (Xml.Element) -> Unit {
    override fun invoke(element: Xml.Element) {
        element.text("details")
    }
}
