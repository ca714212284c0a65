/*
 * Enumerates the three impact categories an alert falls under: risk, health and efficiency.
 */
package com.garterel.domainsplice.model.vrops

enum class AlertImpact {
    RISK,
    HEALTH,
    EFFICIENCY
}
