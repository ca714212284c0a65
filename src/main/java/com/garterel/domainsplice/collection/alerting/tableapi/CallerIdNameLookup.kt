package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.pendant.JsonObject

/** An instance of a function that can be used to lookup the username based on a json object */
internal class CallerIdNameLookup(private val client: ServiceNowTableApiAlertingClient) : (JsonObject) -> String {
    /**
     * Resolves each record's caller_id field to a user name through the client.
     */
    override fun invoke(it: JsonObject): String {
        return client.getUserName(it, "caller_id")
    }
}
