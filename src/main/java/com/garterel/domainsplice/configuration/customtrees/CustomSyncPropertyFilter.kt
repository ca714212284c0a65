/*
 * Decides whether a resource passes a custom tree's property filter by running each condition
 * against it and joining the booleans with AND or OR. validate checks every condition against the
 * resource type's metadata and rejects an empty condition list, while shouldIncludeResource does
 * no such check.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.pendant.JsonObject

data class CustomSyncPropertyFilter(
    val conditions: List<CustomSyncPropertyFilterCondition>,
    val joiner: CustomPropertyFilterJoiner = CustomPropertyFilterJoiner.AND
) {

    fun validate(vROpsStatMetadata: JsonObject?, logger: SimpleLogger?) {
        if (conditions.isEmpty()){
            throw ConfigurationException("A property filter is defined in the custom tree, however no conditions are included. Either remove the filter object from the custom tree or add filter conditions.")
        }

        conditions.forEach { it.validate(vROpsStatMetadata, logger) }
    }

    fun shouldIncludeResource(resource: VROpsResource): Boolean {
        // Every condition is evaluated before the results are joined
        val conditionResults = conditions.map { it.evaluate(resource) }
        // AND collapses the results to a set: [true,true] gives {true} and so true, [true,false]
        // gives a set of size 2 and so false, [false,false] gives {false} and so false, and an
        // empty list gives size 0 and so false.
        return when(joiner){
            CustomPropertyFilterJoiner.AND -> {
                val flags = conditionResults.toSet()
                if (flags.size != 1)
                    false
                else
                    flags.first()
            }
            // With no conditions, any returns false.
            CustomPropertyFilterJoiner.OR -> {
                conditionResults.any { it }
            }
        }
    }

}
