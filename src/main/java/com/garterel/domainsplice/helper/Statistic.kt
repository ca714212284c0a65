package com.garterel.domainsplice.helper

import com.garterel.domainsplice.model.vrops.VROpsDoubleMetric

/**
 * Holds statistics which are reported to the user in the logs and optionally sent along to vROps
 * as metrics
 */
class Statistic(
        val label: String,
        val value: Any,
        val statGroups: List<String> = listOf(),
        private val toMetric: (Any) -> VROpsDoubleMetric? = { value ->
            val metricPrefix = "Statistics|${statGroups.joinToString("|")}|"
            when (value) {
                is Number -> VROpsDoubleMetric(metricPrefix + label, value.toDouble())
                is Collection<*> -> VROpsDoubleMetric(metricPrefix + label, value.size.toDouble())
                else -> null
            }
        }
) {

    /**
     * Returns a metric if this [Statistic]'s value contains a single numeric value or a count of
     * items if it's a collection.
     */
    val metricForStat: VROpsDoubleMetric? get() = toMetric(this.value)

    // Example: groups ["Hosts", "Api"] and label "Failed" give "Hosts Api Failed".
    val logLabelForStat: String
        get() = if (statGroups.isEmpty()) label
        else statGroups.joinToString(" ") + " " + label

    // Value is ignored, so a set keeps one entry per groups and label, and addStat merges repeats
    // through combine.
    override fun equals(other: Any?): Boolean {
        return other is Statistic
                && other.statGroups == this.statGroups
                && other.label == this.label
    }

    override fun hashCode(): Int {
        // value is left out so that stats with the same groups and label are treated as equal
        return statGroups.hashCode() + label.hashCode()
    }

    // Returns this unchanged when the keys differ or the values cannot be merged. Merged results
    // use the default toMetric, so a custom one is dropped.
    fun combine(other: Statistic): Statistic {
        if (this != other) return this

        return when {
            // Int plus Int stays Int, any other numeric mix becomes Double (Int 3 + Long 4 gives
            // 7.0), and collections join into one List.
            value is Int && other.value is Int -> Statistic(label = this.label, value = this.value + other.value, statGroups = this.statGroups)
            value is Number && other.value is Number -> Statistic(label = this.label, value = this.value.toDouble() + other.value.toDouble(), statGroups = this.statGroups)
            value is Collection<*> && other.value is Collection<*> -> Statistic(label = this.label, value = this.value + other.value, statGroups = this.statGroups)
            else -> this
        }
    }
}
