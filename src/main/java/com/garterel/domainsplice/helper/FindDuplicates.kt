package com.garterel.domainsplice.helper

// Every element seen a second time is kept; nulls are skipped.
fun <T> Collection<T>.findDuplicates(): Set<T> {
    val uniques = mutableSetOf<T>()
    // Each repeat is kept, and toSet collapses repeats, so [a, b, a, a] gives {a}.
    return mapNotNull { element -> if (uniques.add(element)) null else element }.toSet()
}

@JvmName("findDuplicatesOf")
fun <T> findDuplicates(collection: Collection<T>): Set<T> = collection.findDuplicates()
