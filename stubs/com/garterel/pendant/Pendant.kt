// Stand-in for the JSON document library com.garterel.pendant (JsonValue, JsonObject, JsonArray, JsonException,
// MissingKeyException): a small replacement over Jackson of an external library that no registry serves; only the
// members this project calls.
package com.garterel.pendant

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

open class JsonException(message: String) : RuntimeException(message)

class MissingKeyException(message: String) : JsonException(message)

/** A read-only view of a Jackson node; Jackson writes it as that node, and toString() is its JSON text. */
open class JsonValue(@get:com.fasterxml.jackson.annotation.JsonValue val node: JsonNode) {
    fun asString(): String = if (node.isTextual) node.textValue() else throw typeError("a string")
    fun asJsonObject(): JsonObject = JsonObject(node as? ObjectNode ?: throw typeError("an object"))
    fun asJsonArray(): JsonArray = JsonArray(node as? ArrayNode ?: throw typeError("an array"))
    fun asInteger(): Long = if (node.isIntegralNumber) node.longValue() else throw typeError("an integer")
    fun asBoolean(): Boolean = if (node.isBoolean) node.booleanValue() else throw typeError("a boolean")
    fun asFloat(): Float = if (node.isNumber) node.floatValue() else throw typeError("a number")
    private fun typeError(expected: String) = JsonException("$node is not $expected")
    override fun equals(other: Any?) = other is JsonValue && other.node == node
    override fun hashCode() = node.hashCode()
    override fun toString(): String = node.toString()
}

/** Iterated as key/value entries; keys given to get and dig are taken literally. */
class JsonObject(private val obj: ObjectNode) : JsonValue(obj), Iterable<Map.Entry<String, JsonValue>> {
    operator fun get(key: String) = JsonValue(obj.get(key) ?: throw MissingKeyException("Key $key is missing in $obj"))
    fun dig(vararg keys: String): JsonValue = dig(keys.asList())
    fun dig(keys: List<String>): JsonValue = keys.fold(this as JsonValue) { value, key -> value.asJsonObject()[key] }
    override fun iterator() = obj.fields().asSequence().associate { it.key to JsonValue(it.value) }.iterator()
}

class JsonArray(array: ArrayNode) : JsonValue(array), List<JsonValue> by array.map(::JsonValue)
