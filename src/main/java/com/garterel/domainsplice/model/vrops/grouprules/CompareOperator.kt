/*
 * Names the comparison operators that conditions carry and that deserialization parses by name.
 */
package com.garterel.domainsplice.model.vrops.grouprules

enum class CompareOperator {
    EQ,
    NOT_EQ,
    LT,
    GT,
    CONTAINS,
    NOT_CONTAINS,
}
