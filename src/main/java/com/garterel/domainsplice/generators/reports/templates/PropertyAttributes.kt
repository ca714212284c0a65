/*
 * Sets the name and value attributes on an empty element, for use as a function passed to an
 * element builder.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

class PropertyAttributes(
    private val name: String,
    private val value: String
) : (Xml.EmptyElement) -> Unit {

    override fun invoke(emptyElement: Xml.EmptyElement) {
        emptyElement.attribute("name", name)
        emptyElement.attribute("value", value)
    }
}
