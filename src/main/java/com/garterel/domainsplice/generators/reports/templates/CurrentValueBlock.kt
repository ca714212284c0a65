/*
 * Sets value="CURRENT" on the element it receives; ItemBlock uses it for the single
 * transformations Item.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

object CurrentValueBlock : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        element.attribute("value", "CURRENT")
    }
}
