/*
 * Lists the ServiceNow tables that alerts can go to, each paired with the element holding its
 * state, with toString giving a display label.
 */
package com.garterel.domainsplice.configuration

@Suppress("unused")
enum class ServiceNowAlertingDestination(val table: String, val stateElement: String) {

    INCIDENT("incident", "incident_state"),
    ALERT("em_alert", "state"),
    EVENT("em_event", "resolution_state");

    override fun toString(): String {
        return when(this) {
            INCIDENT -> "Incident"
            ALERT -> "Alert"
            EVENT -> "Event"
        }
    }
}
