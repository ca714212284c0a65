/*
 * Parses strings into UUIDs, returning null instead of throwing on bad input, and formats UUIDs as
 * lowercase text.
 */
package com.garterel.domainsplice.helper

import java.util.UUID

fun String.toUUID(): UUID? {
    return try {
        UUID.fromString(this)
    } catch (e: Exception) {
        null
    }
}

/**
 * Without this JvmName, this function and the extension above would compile to the same static
 * toUUID(String) method on the JVM.
 */
@JvmName("toUUIDOf")
fun toUUID(value: String): UUID? = value.toUUID()

fun UUID.asString(): String {
    return this.toString().lowercase()
}
