/*
 * Names the element transformations and gives it a List holding a single Item whose value is
 * CURRENT.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

object TransformationsBlock : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        element.attribute("name", "transformations")

        element.element("List", block = ItemBlock)
    }
}
