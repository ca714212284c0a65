package com.garterel.domainsplice.configuration.customtrees

/**
 * Joiners allowed between custom property filters.
 */
enum class CustomPropertyFilterJoiner {
    /**
     * Only these two joiners are defined for combining property filters.
     */
    AND, OR
}
