package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.HasValue
import com.garterel.domainsplice.httpclients.ListRequestParameter
import com.garterel.domainsplice.httpclients.Query
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.ServiceNowClientException
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Retrieves the users' sysId.
 *
 * @param client the client to make call with
 * @param name the name of the user
 * @param logger the logger to log messages to
 * @return An ObjectNode containing the result of the calls data. Null if a ServiceNowClientException is caught
 */
internal suspend fun getCallerIdUser(
    client: ServiceNowClient, name: String, logger: SimpleLogger
): ObjectNode? {
    try {
        // Filters sys_user by exact name and asks only for sys_id, so the response carries just
        // the identifier.
        val params = listOf<ListRequestParameter<*>>(
            Query().add(HasValue("name", name)),
            ReturnedFields().add("sys_id")
        )
        // Only ServiceNowClientException is turned into null.
        return client.getTable("sys_user", params)
    } catch (e: ServiceNowClientException) {
        logger.warnAndDebug(e.localizedMessage, e)
        // A failed lookup is logged and reported as null instead of propagating.
        return null
    }
}
