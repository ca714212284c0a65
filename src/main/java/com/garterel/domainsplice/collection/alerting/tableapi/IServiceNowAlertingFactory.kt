package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.collection.alerting.IServiceNowAlertingClient
import com.garterel.domainsplice.configuration.AlertingConfig
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecord
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonObject
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Converts between one ServiceNow alerting destination type T and its JSON and Aria Operations
 * forms. Open, update and close each build their own payload, so each can send a different set of
 * fields. fromJson may yield null, but fromVROpsAlert always returns a record.
 */
interface IServiceNowAlertingFactory<T : ServiceNowAlertingRecord> {
    /**
     * Returns the data required to generate a pair of key/values that will be used as the "Open Alert" payload.
     */
    fun toOpenJson(alertingRecord: T, alertingConfig: AlertingConfig): ObjectNode

    /**
     * Returns the data required to generate a pair of key/values that will be used as the "Update Alert" payload.
     */
    fun toUpdateJson(alertingRecord: T, alertingConfig: AlertingConfig): ObjectNode

    /**
     * Returns the data required to generate a pair of key/values that will be used as the "Close Alert" payload.
     */
    fun toCloseJson(alertingRecord: T, alertingConfig: AlertingConfig): ObjectNode

    /**
     * Creates a T from the given [jsonObject] that represents an entity of type T, or null.
     */
    fun fromJson(
        alertingConfig: AlertingConfig,
        jsonObject: JsonObject,
        callerIdFunction: (JsonObject) -> String
    ): T?

    /**
     * Creates the equivalent [ServiceNowAlertingRecord] from the provided Aria Operations [vropsAlert].
     */
    fun fromVROpsAlert(
        vropsHost: String,
        serviceNowAlertingClient: IServiceNowAlertingClient,
        alertingConfig: AlertingConfig,
        vropsAlert: VROpsAlert
    ): T
}
