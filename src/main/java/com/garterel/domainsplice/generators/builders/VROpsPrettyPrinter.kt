/*
 * Formats Jackson output by tracking a nesting depth: each start call raises it and each end call
 * lowers it. Every entry and array value begins on a new line indented by depth times
 * NESTING_SPACE_MULTIPLIER spaces, and separators are a comma before that line break.
 */
package com.garterel.domainsplice.generators.builders

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.PrettyPrinter

/**
 * A simple pretty printer.
 *
 * It defines 3 spaces per indent level and always starts with one element per line.
 */
internal class VROpsPrettyPrinter : PrettyPrinter {
    private var nesting = 0

    private fun JsonGenerator.indent() {
        writeRaw('\n')
        val spaces = nesting * NESTING_SPACE_MULTIPLIER
        repeat(spaces) {
            writeRaw(' ') // 3 spaces per indent
        }
    }

    override fun writeStartObject(jg: JsonGenerator) {
        jg.writeRaw('{')
        nesting++
    }

    override fun beforeObjectEntries(jg: JsonGenerator) { jg.indent() }
    override fun writeObjectFieldValueSeparator(jg: JsonGenerator) { jg.writeRaw(": ") }
    override fun writeObjectEntrySeparator(jg: JsonGenerator) {
        jg.writeRaw(',')
        jg.indent()
    }

    /**
     * Decrementing before indenting puts the closing brace at the parent's depth: a top-level
     * object's entries sit at 3 spaces, and its closing brace at column 0.
     */
    override fun writeEndObject(jg: JsonGenerator, nrOfEntries: Int) {
        nesting--
        jg.indent()
        jg.writeRaw('}')
    }

    override fun writeStartArray(jg: JsonGenerator) {
        nesting++
        jg.writeRaw('[')
    }

    override fun beforeArrayValues(jg: JsonGenerator) { jg.indent() }
    override fun writeArrayValueSeparator(jg: JsonGenerator) {
        jg.writeRaw(',')
        jg.indent()
    }

    override fun writeEndArray(jg: JsonGenerator, nrOfValues: Int) {
        nesting--
        jg.indent()
        jg.writeRaw(']')
    }

    /**
     * Root values get no separator, since each stream holds a single root value.
     */
    override fun writeRootValueSeparator(jg: JsonGenerator) = Unit
}
