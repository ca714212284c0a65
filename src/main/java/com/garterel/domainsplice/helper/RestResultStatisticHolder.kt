/*
 * Sorts each recorded result into a success or failure list and reports them as three Statistic
 * entries, Succeeded, Failed and Total, all tagged with the same groups.
 */
package com.garterel.domainsplice.helper

import java.util.Collections

class RestResultStatisticHolder<T>(
    private val statGroups: List<String>,
    private val statAsInteger: Boolean = false
) {
    private val successes = Collections.synchronizedList(mutableListOf<T>())
    private val failures = Collections.synchronizedList(mutableListOf<T>())

    fun addToStats(obj: T, success: Boolean) : Boolean {
        if (success) successes += obj else failures += obj
        // Hands back the flag unchanged, so a caller can record a result and branch on it in one
        // expression.
        return success
    }

    fun toStatistics(): List<Statistic> {
        return if (statAsInteger) {
            listOf(
                Statistic("Succeeded", successes.size, statGroups),
                Statistic("Failed", failures.size, statGroups),
                Statistic("Total", successes.size + failures.size, statGroups)
            )
        } else {
            // Succeeded and Failed carry the lists themselves here, while Total stays a count; for
            // example, 2 successes and 1 failure give a Total of 3.
            listOf(
                Statistic("Succeeded", successes, statGroups),
                Statistic("Failed", failures, statGroups),
                Statistic("Total", successes.size + failures.size, statGroups)

            )
        }
    }
}
