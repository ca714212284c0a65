/*
 * Lists the control states an alert can be in: open, assigned, suspended or suppressed.
 */
package com.garterel.domainsplice.model.vrops

enum class AlertControlState {
    OPEN,
    ASSIGNED,
    SUSPENDED,
    SUPPRESSED
}
