/*
 * Returns the states for the configured destination through getStates, and only incident states
 * pass through asIntegerStates; alert and event states come back as fetched.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination

internal suspend fun ServiceNowTableApiAlertingClient.statesForDestination() = when (alertingConfig.serviceNowDestination) {
    ServiceNowAlertingDestination.INCIDENT -> asIntegerStates(getStates(ServiceNowAlertingDestination.INCIDENT))
    ServiceNowAlertingDestination.ALERT -> getStates(ServiceNowAlertingDestination.ALERT)
    ServiceNowAlertingDestination.EVENT -> getStates(ServiceNowAlertingDestination.EVENT)
}
