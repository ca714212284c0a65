/*
 * Models a condition comparing a property key against a numeric value, with the type always set to
 * "PROPERTY_CONDITION" because the private constructor is reachable only through the
 * VROpsDoubleProperty one. Equality and hashing cover key, value, type and operator, so equal
 * conditions merge in the sets a Rule holds.
 */
package com.garterel.domainsplice.model.vrops.grouprules

import com.garterel.domainsplice.model.vrops.VROpsDoubleProperty

class DoublePropertyCondition private constructor(
    key: String,
    val doubleValue: Double,
    // Of type = "PROPERTY_CONDITION"
    val type: String,
    compareOperator: CompareOperator

) : PropertyCondition(key, compareOperator) {

    /**
     * The operator defaults to EQ when the caller omits it.
     */
    constructor(vROpsProperty: VROpsDoubleProperty, compareOperator: CompareOperator = CompareOperator.EQ)
            : this(vROpsProperty.key, vROpsProperty.data, "PROPERTY_CONDITION", compareOperator)

    override fun equals(other: Any?): Boolean {
        return (
                other is DoublePropertyCondition &&
                        this.key == other.key &&
                        this.doubleValue == other.doubleValue &&
                        this.type == other.type &&
                        this.compareOperator == other.compareOperator
                )
    }

    override fun hashCode(): Int {
        // Multiplying the four field hashes keeps equal conditions hashing equally, as equals
        // requires.
        return this.key.hashCode() * this.doubleValue.hashCode() * this.type.hashCode() * compareOperator.hashCode()
    }
}
