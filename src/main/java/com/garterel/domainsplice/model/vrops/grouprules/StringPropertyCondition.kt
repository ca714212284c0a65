/*
 * Models a condition comparing a property key against a text value, with the type fixed to
 * "PROPERTY_CONDITION" because the private constructor is reachable only through the
 * VROpsStringProperty one. Equality and hashing span all four fields, so duplicates merge in a
 * Rule's set.
 */
package com.garterel.domainsplice.model.vrops.grouprules

import com.garterel.domainsplice.model.vrops.VROpsStringProperty

class StringPropertyCondition private constructor(
    key: String,
    val stringValue: String,
    // Of type = "PROPERTY_CONDITION"
    val type: String,
    compareOperator: CompareOperator

) : PropertyCondition(key, compareOperator) {

    /**
     * The operator defaults to EQ when omitted, as the deserializer never relies on.
     */
    constructor(vROpsProperty: VROpsStringProperty, compareOperator: CompareOperator = CompareOperator.EQ)
            : this(vROpsProperty.key, vROpsProperty.stringValue, "PROPERTY_CONDITION", compareOperator)
    
    override fun equals(other: Any?): Boolean {
        return (
            other is StringPropertyCondition &&
            this.key == other.key &&
            this.stringValue == other.stringValue &&
            this.type == other.type &&
            this.compareOperator == other.compareOperator
        )
    }

    override fun hashCode(): Int {
        // The product of the field hashes stays consistent with equals over the same four fields.
        return this.key.hashCode() * this.stringValue.hashCode() * this.type.hashCode() * compareOperator.hashCode()
    }
}
