/*
 * Builds Jackson JSON trees and reads typed values out of pendant JsonObject instances. The
 * builders and the parser each create a new Jackson mapper per call. The readers navigate with dig
 * and turn failures into null, or into an empty string in tryDig, instead of letting them
 * propagate.
 */
package com.garterel.domainsplice.helper

import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Parses a JSON string into an ObjectNode, throwing DecodeException if it is not valid JSON or not a JSON object.
 */
fun jsonObject(jsonString: String): ObjectNode {
    try {
        val treeRoot = jacksonObjectMapper().readTree(jsonString)
        // Valid JSON with a non-object root, such as "[1,2]" or "42", is rejected here, so the
        // cast below cannot fail.
        if (!treeRoot.isObject) throw DecodeException("String $jsonString is not a Json Object")
        return treeRoot as ObjectNode
    } catch (ex: JsonParseException) {
        throw DecodeException("String $jsonString could not be parsed to JSON")
    }
}

@JvmName("jsonObjectOf")
fun String.jsonObject(): ObjectNode = jsonObject(this)

/**
 * Goes through mapOf, so a repeated key keeps its last value: ("a" to 1, "a" to 2) yields {"a":2}.
 */
fun jsonObject(vararg entries: Pair<String, Any?>): ObjectNode = jsonObject(mapOf(*entries))
fun jsonObject(objectMap: Map<String, Any?> = emptyMap()): ObjectNode =
    jacksonObjectMapper().valueToTree(objectMap)


/**
 * The vararg array is wrapped as a list so each argument becomes one array item.
 */
fun jsonArray(vararg elements: Any?): ArrayNode = jsonArray(elements.asList())
fun jsonArray(elements: Collection<Any?>): ArrayNode = jacksonObjectMapper().valueToTree(elements)

/**
 * Digs a string at the given path.
 * If the object or the path is mismatched, it logs a warning and returns null.
 */
fun safelyDigForString(jsonObject: JsonObject, path: List<String>, logger: SimpleLogger? = null): String? =
    try { jsonObject.dig(path).asString() }
    catch (ex: JsonException) {
        // With no logger the mismatch is swallowed silently.
        logger?.warn("Could not dig $path from jsonObject $jsonObject. Setting to null")
        null
    }

@JvmName("safelyDigForStringExt")
fun JsonObject.safelyDigForString(path: List<String>, logger: SimpleLogger? = null) = safelyDigForString(this, path, logger)

/**
 * Converts any object to a Jackson JsonNode.
 */
fun Any.toJson(): JsonNode = jacksonObjectMapper().valueToTree(this)
@JvmName("toJsonOf")
fun toJson(value: Any): JsonNode = value.toJson()
/**
 * Only IllegalArgumentException from the selector becomes null, so an unknown constant name gives
 * null, while failures of dig or asString propagate.
 */
inline fun <reified T: Enum<T>> JsonObject.getEnum(key: String, selector: (String) -> T = { enumInstance: String -> enumValueOf(enumInstance) }): T? =
    this.dig(key).asString().let {
        try {
            selector(it)
        } catch (ex: IllegalArgumentException) {
            null
        }
    }
fun JsonObject.getInstant(key: String): Instant? =
    try {
        // The number is taken as epoch milliseconds, so 1500 gives 1.5 seconds after the epoch.
        java.time.Instant.ofEpochMilli(this.dig(key).asInteger().toLong())
    } catch (ex: JsonException) {
        null
    }

fun getInstantFromString(jsonObject: JsonObject, fieldName: String): Instant? =
    try {
        // Reads a nested "value" string in yyyy-MM-dd HH:mm:ss form as UTC, and an empty string
        // gives null; only JsonException is caught here.
        jsonObject.dig(fieldName, "value").asString().let { time ->
            if (time.isEmpty()) null
            else LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.of("UTC")).toInstant()
        }
    } catch (ex: JsonException) {
        null
    }


/**
 * Runs the digs lazily in order and stops at the first non-blank result. A dig that throws
 * JsonException counts as a miss, so for results null, " " and "x" it returns "x" without running
 * any later dig.
 */
fun tryDig(logger: SimpleLogger?, failAllMessage: String, vararg digs: () -> String?): String =
    digs.asSequence()
        .map { dig ->
            try { dig() } catch (ex: JsonException) { null }
        }
        .firstOrNull { dig -> !dig.isNullOrBlank() }
        ?: run {
            // When every dig misses, the fallback is an empty string, not null.
            logger?.warn(failAllMessage)
            ""
        }
