/*
 * Turns the JSON array behind a rule's condition list into a set of typed conditions. Each element
 * is read as a tree and its key and operator are extracted. Whether it has a stringValue or a
 * doubleValue field then picks the subclass, and elements with neither are dropped.
 */
package com.garterel.domainsplice.model.vrops.grouprules

import com.garterel.domainsplice.model.vrops.VROpsDoubleProperty
import com.garterel.domainsplice.model.vrops.VROpsStringProperty
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.node.ArrayNode

class PropertyConditionDeserializer : JsonDeserializer<Set<PropertyCondition>>() {
    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): Set<PropertyCondition> {
        val codec = jp.codec
        val node: TreeNode = codec.readTree(jp)

        // The cast assumes the field holds an array, and the final toSet merges elements that
        // build equal conditions.
        return (node as ArrayNode).mapNotNull {
            val key = it.get("key").asText()
            // valueOf throws IllegalArgumentException for any name not declared in
            // CompareOperator.
            val compareOperator = CompareOperator.valueOf(it.get("compareOperator").asText())
            // stringValue is checked first, so an element with both fields becomes a string
            // condition.
            if (it.has("stringValue")) {
                StringPropertyCondition(VROpsStringProperty(key, it.get("stringValue").asText()), compareOperator)
            } else if (it.has("doubleValue")) {
                DoublePropertyCondition(VROpsDoubleProperty(key, it.get("doubleValue").doubleValue()), compareOperator)
            } else {
                null
            }
        }.toSet()
    }
}
