/*
 * Merges several record batches into one by concatenating each category's lists in input order; an
 * empty input list yields three empty lists.
 */
@file:JvmName("ServiceNowAlertingRecordKt")

package com.garterel.domainsplice.model.servicenow

fun List<ServiceNowAlertingRecords>.collapse(): ServiceNowAlertingRecords {
    val incidents = ArrayList<ServiceNowIncident>()
    val alerts = ArrayList<ServiceNowAlert>()
    val events = ArrayList<ServiceNowEvent>()
    this.forEach {
        incidents.addAll(it.incidents)
        alerts.addAll(it.alerts)
        events.addAll(it.events)
    }
    return ServiceNowAlertingRecords(incidents, alerts, events)
}
