/*
 * Provides a small streaming JSON builder on top of Jackson's JsonGenerator. obj() or array()
 * opens a generator on the stream, runs the caller's block against one Builder, then writes a
 * trailing newline and closes the generator. Builder implements both the Object and Array views,
 * so nested blocks reuse the same generator, and each start call is paired with its end call
 * around the block. Output is written while the block runs, so field order follows call order and
 * nothing can be changed after it is written.
 */
package com.garterel.domainsplice.generators.builders

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import java.io.OutputStream

/**
 * Written raw after the root value, outside the pretty printer's control.
 */
internal const val VROPS_NEWLINE = '\n'
/**
 * Spaces per nesting level, used by the pretty printer.
 */
internal const val NESTING_SPACE_MULTIPLIER = 3

object Json {
    private val PRETTY_PRINTER = VROpsPrettyPrinter()

    private class Builder(val generator: JsonGenerator) : Object, Array {
        override fun nullField(name: String) { generator.writeNullField(name) }
        override fun field(name: String, value: String) { generator.writeStringField(name, value) }
        override fun field(name: String, value: Boolean) { generator.writeBooleanField(name, value) }
        override fun field(name: String, value: Int) { generator.writeNumberField(name, value) }
        override fun field(name: String, value: Double) { generator.writeNumberField(name, value) }
        // The block runs between the start and end calls, so everything it writes lands inside
        // this array; objectField, array and obj work the same way.
        override fun arrayField(name: String, init: Json.Array.() -> Unit) {
            generator.writeArrayFieldStart(name)
            this.init()
            generator.writeEndArray()
        }
        override fun objectField(name: String, init: Json.Object.() -> Unit) {
            generator.writeObjectFieldStart(name)
            this.init()
            generator.writeEndObject()
        }

        override fun nullElement() { generator.writeNull() }
        override fun element(value: String) { generator.writeString(value) }
        override fun element(value: Boolean) { generator.writeBoolean(value) }
        override fun element(value: Int) { generator.writeNumber(value) }
        override fun element(value: Double) { generator.writeNumber(value) }
        override fun array(init: Json.Array.() -> Unit) {
            generator.writeStartArray()
            this.init()
            generator.writeEndArray()
        }
        override fun obj(init: Json.Object.() -> Unit) {
            generator.writeStartObject()
            this.init()
            generator.writeEndObject()
        }
    }

    private fun withBuilder(stream: OutputStream, block: Builder.() -> Unit) {
        val factory = JsonFactory()
        // use closes the generator even if the block throws; under Jackson's default settings,
        // closing it also flushes and closes the target stream.
        factory.createGenerator(stream).use { generator ->
            generator.prettyPrinter = PRETTY_PRINTER
            Builder(generator).block()
            generator.writeRaw(VROPS_NEWLINE)
        }
    }

    /**
     * Each call writes exactly one root value to the stream.
     */
    fun obj(stream: OutputStream, init: Object.() -> Unit) = withBuilder(stream) { obj(init) }
    fun array(stream: OutputStream, init: Array.() -> Unit) = withBuilder(stream) { array(init) }

    // Keeps nested builder blocks from implicitly reaching outer receivers
    @DslMarker
    private annotation class Marker

    @Marker
    interface Object {
        fun nullField(name: String)
        fun field(name: String, value: String)
        fun field(name: String, value: Boolean)
        fun field(name: String, value: Int)
        fun field(name: String, value: Double)
        fun arrayField(name: String, init: Json.Array.() -> Unit)
        fun objectField(name: String, init: Json.Object.() -> Unit)
    }

    @Marker
    interface Array {
        fun nullElement()
        fun element(value: String)
        fun element(value: Boolean)
        fun element(value: Int)
        fun element(value: Double)
        fun array(init: Json.Array.() -> Unit)
        fun obj(init: Json.Object.() -> Unit)
    }
}
