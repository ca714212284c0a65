/*
 * Pairs a resource kind with the conditions parsed from the JSON field propertyConditionRules by
 * PropertyConditionDeserializer. Unknown JSON fields are skipped rather than failing the read.
 */
package com.garterel.domainsplice.model.vrops.grouprules

import com.garterel.domainsplice.model.vrops.IVROpsResourceType
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonIgnoreProperties(ignoreUnknown = true)
data class Rule(
    val resourceKindKey: IVROpsResourceType,

     @JsonDeserialize(using = PropertyConditionDeserializer::class)
     @JsonProperty("propertyConditionRules")
    val statConditionRules: Set<PropertyCondition>
) {
    /**
     * Wraps a single condition in a one-element set, so a Rule always holds a set.
     */
    constructor(resourceKindKey: IVROpsResourceType, propertyCondition: PropertyCondition)
            : this(resourceKindKey, setOf(propertyCondition))
}
