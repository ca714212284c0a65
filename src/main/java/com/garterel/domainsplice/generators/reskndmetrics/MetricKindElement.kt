/*
 * Writes one empty Metric element with attrkey and label attributes, adding unit only when it is
 * non-null; with a null unit, only attrkey and label appear.
 */
package com.garterel.domainsplice.generators.reskndmetrics

import com.garterel.domainsplice.generators.builders.Xml

data class MetricKindElement(
    private val key: String,
    private val label: String,
    private val unit: String? = null
) {

    fun write(xmlElement: Xml.Element) = xmlElement.apply {
        emptyElement("Metric") {
            attribute("attrkey", key)
            attribute("label", label)
            unit?.let {
                attribute("unit", it)
            }
        }
    }

}
