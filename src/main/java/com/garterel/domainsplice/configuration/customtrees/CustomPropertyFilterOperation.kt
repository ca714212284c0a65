package com.garterel.domainsplice.configuration.customtrees

/**
 * Operations allowed in custom property filters.
 */
enum class CustomPropertyFilterOperation {
    /**
     * Each positive operation has a negated pair: EQUALS with DOES_NOT_EQUAL, CONTAINS with
     * DOES_NOT_CONTAIN.
     */
    EQUALS, DOES_NOT_EQUAL, CONTAINS, DOES_NOT_CONTAIN
}
