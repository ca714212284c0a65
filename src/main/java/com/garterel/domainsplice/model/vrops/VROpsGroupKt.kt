/*
 * Reads the "groups" array of an adapter JSON document and builds a VROpsGroup for each entry
 * whose resource key has adapter kind "Container" and whose name starts with
 * DomainSpliceConstants.GROUP_NAME_PREFIX. Each kept group gets the prefix-stripped name, a type
 * from resourceKindKey, the uuid from "id" and rules read from membershipDefinition.rules.
 * Failures are caught at three levels: unreadable rules give an empty rule set, a malformed entry
 * is logged and dropped, and an unreadable "groups" array gives an empty list.
 */
@file:JvmName("VROpsGroupKt")

package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.DomainSpliceConstants
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 *  Extensions to Jackson ObjectNode for parsing adapter vrops Groups. Leverages the pendant json document for parsing items.
 */

/**
 * Parses Aria Operations Groups from the adapter json
 */
fun ObjectNode.getVROpsGroups(logger: SimpleLogger? = null) : List<VROpsGroup> = try {
    // A JsonException on this lookup or on asJsonArray goes to the outer catch, so the caller gets
    // an empty list rather than an exception.
    asDocumentRoot().dig("groups")
        .asJsonArray()
        .mapNotNull {
            try {
                val body = it.asJsonObject()
                val key = body.dig("resourceKey").asJsonObject()
                val adapterKind = key.dig("adapterKindKey").asString()
                if (adapterKind != "Container") {
                    // not a group
                    return@mapNotNull null
                }

                val prefixedName = key.dig("name").asString()

                // Other Container resources are skipped; the stored name has the prefix removed,
                // so it never includes DomainSpliceConstants.GROUP_NAME_PREFIX.
                if (!prefixedName.startsWith(DomainSpliceConstants.GROUP_NAME_PREFIX)) {
                    // not one of our groups
                    return@mapNotNull null
                }

                val name = prefixedName.removePrefix(DomainSpliceConstants.GROUP_NAME_PREFIX)

                val type = VROpsGroupType(key.dig("resourceKindKey").asString())
                val uuid = body.dig("id").asString()

                // uuid is not a constructor parameter, so it is set after construction; state
                // keeps its default NEW.
                VROpsGroup(type, name).apply { this.uuid = uuid }.apply {
                    // rules come from the membership definition; if they cannot be read the group has none
                    rules = try {
                        val rulesJson = body.dig("membershipDefinition", "rules")

                        // The rules node is written back to text and read by a new Jackson mapper,
                        // and a null result becomes an empty mutable set.
                        jacksonObjectMapper().readValue(rulesJson.toString(), Rules::class.java)?.toMutableSet() ?: mutableSetOf()
                    } catch (exception: JsonException) {
                        mutableSetOf()
                    } catch (exception: JsonProcessingException) {
                        mutableSetOf()
                    }
                }
            } catch (exception: JsonException) {
                logger?.info("Json for an Aria Operations Group could not be parsed: " + exception.localizedMessage)
                // This logs the JSON of the whole receiver node, not only the entry that failed.
                logger?.debug("Could not create Aria Operations Group resource from json ${this.toJson()}: ${exception.localizedMessage}", exception)
                null
            }
        }
} catch (exception: JsonException) {
    logger?.warnAndDebug("Could not parse Aria Operations group array: ${exception.message}", exception)
    listOf()
}
