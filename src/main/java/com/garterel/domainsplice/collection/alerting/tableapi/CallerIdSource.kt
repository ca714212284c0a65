package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.pendant.JsonObject

/** An instance of a function that returns the configured caller_id for any json object */
internal class CallerIdSource(private val client: ServiceNowTableApiAlertingClient) : (JsonObject) -> String {
    /**
     * Ignores the record, so every record gets the configured caller id.
     */
    override fun invoke(it: JsonObject): String {
        return client.alertingConfig.callerId
    }
}
