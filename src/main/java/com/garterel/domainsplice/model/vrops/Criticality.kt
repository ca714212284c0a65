/*
 * Criticality levels an alert can carry, declared from UNKNOWN to AUTO, with no attached values.
 */
package com.garterel.domainsplice.model.vrops

enum class Criticality {
    UNKNOWN,
    NONE,
    INFORMATION,
    WARNING,
    IMMEDIATE,
    CRITICAL,
    AUTO
}
