/*
 * A small Kotlin DSL over StAX that streams an indented XML document. Xml.document creates the
 * writer, opens the document, runs the init lambda against a single Builder, then closes the
 * document and flushes. Builder implements every receiver interface, so nested blocks all write
 * through the same writer. Each element writes its start tag, runs its block and then writes its
 * end tag, so output order follows call order. The Marker DSL annotation stops an inner lambda
 * from calling an outer receiver's methods implicitly.
 */
package com.garterel.domainsplice.generators.builders

import com.sun.xml.txw2.output.IndentingXMLStreamWriter

import java.io.OutputStream
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter

private const val XML_VERSION = "1.0"

object Xml {
    /**
     * Builds a whole document around init. The writer is flushed but the stream is never closed
     * here, so the caller owns it.
     */
    fun document(stream: OutputStream, defaultNamespaceUri: String? = null, init: Document.() -> Unit) {
        val factory = XMLOutputFactory.newInstance()
        if (defaultNamespaceUri != null) {
            // Namespace repairing is switched on only when a default namespace is given, so that
            // the writer itself emits the xmlns declarations it needs.
            factory.setProperty("javax.xml.stream.isRepairingNamespaces", true)
        }
        val writer = factory.createXMLStreamWriter(stream, ENCODING)
        writer.setDefaultNamespace(defaultNamespaceUri)
        // All later writes go through this wrapper, which adds line breaks and indentation.
        val indentingWriter = IndentingXMLStreamWriter(writer)
        indentingWriter.writeStartDocument(ENCODING, XML_VERSION)
        Builder(indentingWriter).apply(init)
        indentingWriter.writeEndDocument()
        indentingWriter.flush()
    }

    @DslMarker
    private annotation class Marker

    @Marker
    interface Document {
        val writer: XMLStreamWriter

        fun element(name: String, namespaceUri: String? = null, block: Element.() -> Unit)

        fun emptyElement(name: String, namespaceUri: String? = null, block: EmptyElement.() -> Unit)

        fun text(text: String)

        fun comment(text: String)
    }

    @Marker
    interface EmptyElement {
        fun attribute(name: String, value: String)

        fun attributes(vararg attributes: Pair<String, String>)
    }

    @Marker
    interface Element : Document, EmptyElement

    /**
     * One instance serves as Document, Element and EmptyElement at once, because every call only
     * appends to the shared writer.
     */
    private class Builder(override val writer: XMLStreamWriter) : Document, Element {
        override fun element(name: String, namespaceUri: String?, block: Element.() -> Unit) {
            if (namespaceUri == null) {
                writer.writeStartElement(name)
            } else {
                writer.writeStartElement(namespaceUri, name)
            }
            // In StAX, attributes must be written before any text or child element of the same
            // element, so attribute calls belong at the top of the block.
            block()
            writer.writeEndElement()
        }

        override fun emptyElement(name: String, namespaceUri: String?, block: EmptyElement.() -> Unit) {
            if (namespaceUri == null) {
                writer.writeEmptyElement(name)
            } else {
                writer.writeEmptyElement(namespaceUri, name)
            }
            // writeEmptyElement produces a self-closing tag, so there is no end call, and the
            // EmptyElement receiver only offers attribute methods.
            block()
        }

        override fun text(text: String) {
            writer.writeCharacters(text)
        }

        override fun comment(text: String) {
            // The padding gives "<!-- text -->" rather than "<!--text-->".
            writer.writeComment(" $text ")
        }

        override fun attribute(name: String, value: String) {
            writer.writeAttribute(name, value)
        }

        override fun attributes(vararg attributes: Pair<String, String>) {
            attributes.forEach { attribute(it.first, it.second) }
        }
    }
}
