/*
 * Writes a whole XML document to the stream: a comment, then an AdapterKinds root holding each
 * adapter kind that has at least one included resource kind.
 */
package com.garterel.domainsplice.generators.reskndmetrics

import com.garterel.domainsplice.generators.builders.Xml
import java.io.OutputStream

class ResKndMetricFileWriter(
    val adapterElements: Collection<AdapterKindElement>
) {

    fun writeFile(xmlStream: OutputStream) {
        Xml.document(xmlStream) {
            comment("Copyright \u00a9 Example Corp. All Rights Reserved.")
            element("AdapterKinds") {
                adapterElements.filter { it.shouldInclude() }.forEach { it.write(this) }
            }
        }
    }
}
