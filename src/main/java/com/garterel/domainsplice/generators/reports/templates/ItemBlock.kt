/*
 * Adds one Item child whose only content is the CURRENT value attribute set by CurrentValueBlock.
 */
package com.garterel.domainsplice.generators.reports.templates

import com.garterel.domainsplice.generators.builders.Xml

object ItemBlock : (Xml.Element) -> Unit
{
    override fun invoke(element: Xml.Element)
    {
        element.element("Item", block = CurrentValueBlock)
    }
}
