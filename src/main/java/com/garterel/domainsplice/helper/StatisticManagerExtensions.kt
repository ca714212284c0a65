@file:JvmName("StatisticManagerKt")

package com.garterel.domainsplice.helper

/**
 * Updates stats in the set with the given list of [stats] to combine duplicates so this set will
 * contain a combination of the old stats and the new stats
 */
internal fun MutableSet<Statistic>.addStats(stats: Collection<Statistic>) = stats.forEach { addStat(it) }

@Synchronized
private fun MutableSet<Statistic>.addStat(stat: Statistic) {
    // If statistic does not exist in list add to set
    if(!this.contains(stat)){
        this.add(stat)
        return
    }

    //If already exists in list combine and replace
    val stats = filter { it == stat }
    // The new stat is the receiver, so values that cannot combine leave the new stat in place.
    val combinedStat = stats.foldRight(stat) { currentStat, accumulator -> accumulator.combine(currentStat) }
    // Removing first is needed, because add ignores an element equal to one already present.
    removeAll(stats)
    add(combinedStat)
}
