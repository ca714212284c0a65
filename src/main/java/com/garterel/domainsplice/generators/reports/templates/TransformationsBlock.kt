package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

/**
 * Builds the transformations Property: one List holding one CURRENT item.
 */
object TransformationsBlock : (Xml.Element) -> Unit
{
    override fun invoke(p1: Xml.Element)
    {
        p1.attribute("name", "transformations")

        p1.element("List", block = ItemBlock)
    }
}
