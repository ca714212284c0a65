/*
 * Provides the base for error definitions that turn grouped payload errors into user-facing text:
 * subclasses supply recommendedAction and combine, and may reuse defaultCombine, which indents
 * each message, counts identical ones and joins them with a comma and newline. The helpers render
 * an IRE item as its name, optionally with its class, and fall back to the item's full JSON.
 */
package com.garterel.domainsplice.httpclients.payloaderror

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.helper.toJson
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject

abstract class PayloadErrorDefinition {
    protected val INDENT = "    "

    protected val DEFAULT_RECOMMENDATION = "See errors for more details"

    protected val CONTACT_SUPPORT = "Contact Example Support"

    /**
     * Shown to customer so it is very helpful to have exactly what action to take
     */
    abstract val recommendedAction: String

    /**
     * When iterating through list of items, combines as many errors as possible into one
     */
    abstract fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String?

    fun defaultCombine(errorPrefix: String, rawErrors: List<PayloadError>) =
            errorPrefix + ":\n" + rawErrors.map { INDENT + it.message }
            .groupingBy { it }
            .eachCount()
            .map { (message, occurrences) -> "$message ($occurrences occurrences)" }
            .recordWithSpace()

    /**
     * Returning null when no error is of type T makes getCombinedErrorMessage drop this group. For
     * messages "a", "a", "b" the result is "Prefix:\n    a (2 occurrences),\n    b (1
     * occurrences)".
     */
    protected inline fun <reified T : PayloadError> genericCombine(errorPrefix: String, rawErrors: List<PayloadError>): String? {
        val errors = rawErrors.filterIsInstance<T>()
        if (errors.isEmpty()) return null
        return defaultCombine(errorPrefix, errors)
    }

    /**
     * index must lie within items, or the lookup throws; the first value keyed "name" is used.
     */
    fun getIREItemForLogs(items: List<IREItem>, index: Int, includeClass: Boolean = false): String {
        val item = items[index]
        val name = item.values.firstOrNull { it.key == "name" }?.value
                ?: return item.toJson().toString()

        return if (includeClass) {
            "[${item.className}: $name]"
        } else {
            name
        }
    }

    /**
     * A missing values, name or, when requested, className key lands in the catch, which logs the
     * whole item.
     */
    protected fun logItemFromJson(item: JsonObject, includeClass: Boolean = false): String {
        return try {
            val values = item.dig("values").asJsonObject()
            val name = values.dig("name").asString()

            if (includeClass) {
                val className = item.dig("className").asString()
                "[$className: $name]"
            } else {
                name
            }
        } catch (e: JsonException) {
            // the item lacks the expected keys, so log it whole
            item.toJson().toString()
        }
    }

    protected fun List<String>.recordWithSpace() = joinToString(",\n")

    @JvmName("recordListWithSpace")
    protected fun recordWithSpace(lines: List<String>) = lines.recordWithSpace()
}
