package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.model.vrops.grouprules.Rule

/**
 * Represents an Aria Operations Group resource in the adapter
 *
 * @property type The Aria Operations Group type of the group
 * @property name The name of the Aria Operations Group
 * @property key A unique identifier for this Group in the form "[type]::[name]"
 */
data class VROpsGroup (

    val type : VROpsGroupType,
    override val name: String,
    var state: GroupState = GroupState.NEW
) : IVROpsResource {
    /**
     * Empty until the parser sets it; equality and hashing ignore it.
     */
    override var uuid : String = ""

    /**
     * A unique identifier for this Group
     */
    val key : String = "$type::${name}"

    /**
     * The set of rules that define the Aria Operations Group
     */
    var rules: MutableSet<Rule> = mutableSetOf()

    /**
     * Any incoming Properties for the Aria Operations Group
     */
    override val properties: Collection<VROpsProperty> get() {
        // Every property, including one with a single value, is wrapped as an array: values "b"
        // and "a" under one key give "||a||b||".
        return propertySet
            .groupBy { it.key }
            .map { (normalizedKey, valuePair) ->
                // coalescing multiple instances of the property into a single property value
                // the sorted values are joined with and surrounded by double pipes to mark them as an array
                VROpsStringProperty(normalizedKey, valuePair.sortedBy { it.stringValue }.joinToString(separator = "||", prefix = "||", postfix = "||") {
                    it.stringValue
                })
            }
    }

    /**
     * Any incoming Metrics for the Aria Operations Group
     */
    override val metrics: Collection<VROpsMetric> get() {
        return metricSet
    }

    /**
     * Adds the Properties to the Aria Operations Group
     */
    override fun addProperties(properties: Collection<VROpsProperty>) {
        propertySet.addAll(properties)
    }

    /**
     * Adds the Metrics to the Aria Operations Group
     */
    override fun addMetrics(metrics: Collection<VROpsMetric>) {
        metricSet.addAll(metrics)
    }

    /**
     * Whether this group and the other group contain exactly the same set of rules
     */
    fun hasSameRulesAs(other:VROpsGroup) : Boolean {
        // Two-way containment is set equality whatever Set implementation each side uses.
        return this.rules.containsAll(other.rules) && other.rules.containsAll(this.rules)
    }



    /**
     * A set of incoming Aria Operations Properties for the Group
     */
    private val propertySet: MutableSet<VROpsProperty> = mutableSetOf()

    /**
     * A set of incoming Aria Operations Metrics for the Group
     */
    private val metricSet: MutableSet<VROpsMetric> = mutableSetOf()

    override fun toString(): String {
        // Unlike key, this leaves out the adapter kind: "vm::web" rather than
        // "Container::vm::web".
        return "${type.resourceKind}::$name"
    }

    /**
     * State is included, so changing state while the group sits in a hash set or map key strands
     * it under its old hash.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    /**
     * Equality uses only type, name and state; uuid, rules, properties and metrics are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VROpsGroup) return false

        if (type != other.type) return false
        if (name != other.name) return false
        if (state != other.state) return false

        return true
    }
}
