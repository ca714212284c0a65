/*
 * Supplies the fixed text "dashboard" for any XML element it is applied to, usable as an
 * element-building function.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

internal object DashboardText : (Xml.Element) -> Unit {
    override fun invoke(element: Xml.Element) {
        element.text("dashboard")
    }
}
