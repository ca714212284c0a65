/*
 * Fetches the ServiceNow records matching a chunk of Aria Operations alerts in one table query,
 * then checks how each alert matched. The configured destination picks the table, the field
 * searched for each alert id and the base field list, which is extended with the configured extra
 * elements. The response is converted with CallerIdNameLookup resolving caller names, and the
 * converted records are returned unchanged after the per-alert check.
 */
package com.garterel.domainsplice.collection.alerting.tableapi

import com.garterel.domainsplice.configuration.ServiceNowAlertingDestination
import com.garterel.domainsplice.helper.toUUID
import com.garterel.domainsplice.httpclients.Contains
import com.garterel.domainsplice.httpclients.Display
import com.garterel.domainsplice.httpclients.Query
import com.garterel.domainsplice.httpclients.QuerySeparator
import com.garterel.domainsplice.httpclients.RequestParameter
import com.garterel.domainsplice.model.servicenow.ServiceNowAlert
import com.garterel.domainsplice.model.servicenow.ServiceNowAlertingRecords
import com.garterel.domainsplice.model.servicenow.ServiceNowEvent
import com.garterel.domainsplice.model.servicenow.ServiceNowIncident
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.vrops.VROpsAlert

/**
 * Builds one OR query with a Contains clause per alert id, so three alerts give three clauses
 * joined by OR, and an empty chunk adds none.
 */
internal suspend fun ServiceNowTableApiAlertingClient.retrieveChunk(chunk: List<VROpsAlert>): ServiceNowAlertingRecords {
    //query parameters
    val query = Query(QuerySeparator.OR)
    //for each alert in the chunk being evaluated
    when (alertingConfig.serviceNowDestination) {
        // Events are matched on description, while alerts and incidents are matched on
        // short_description.
        ServiceNowAlertingDestination.EVENT -> chunk.forEach { query.add(Contains("description", it.id)) }
        ServiceNowAlertingDestination.ALERT -> chunk.forEach { query.add(Contains("short_description", it.id)) }
        ServiceNowAlertingDestination.INCIDENT -> chunk.forEach { query.add(Contains("short_description", it.id)) }
    }

    val type = ServiceNowResourceType(alertingConfig.serviceNowDestination.table)

    //the fields to be retrieved
    val fields = when (alertingConfig.serviceNowDestination) {
        ServiceNowAlertingDestination.EVENT -> ServiceNowEvent.fields
        ServiceNowAlertingDestination.ALERT -> ServiceNowAlert.fields
        ServiceNowAlertingDestination.INCIDENT -> ServiceNowIncident.fields
    }.apply { alertingConfig.serviceNowElementsToRetrieve.forEach { add(it) } }

    // The query, Display ALL and the field list go in one request, and the response is mapped
    // using the alerting config, the logger and a caller_id name lookup.
    return client.getCIsForClass(type, listOf<RequestParameter>(query, Display(Display.Type.ALL), fields))
            .toServiceNowAlertingRecords(alertingConfig, logger, CallerIdNameLookup(this)).also {
                chunk.forEach { alert ->
                    val alertingRecord = it.filter { it.vROpsUUID == toUUID(alert.id) }

                    when {
                        alertingRecord.isEmpty() -> logger.warn("Could not find an ${alertingConfig.serviceNowDestination} for Aria Operations alert: $alert")
                        alertingRecord.size > 1 -> {
                            logger.warn("Found ${alertingRecord.size} alerting records matching Aria Operations alert $alert")
                            alertingRecord.forEach { logger.warn("   $it") }
                            logger.warn("   Arbitrarily returning the first alerting record only.")
                            alertingRecord.first()
                        }
                        else -> alertingRecord.first()
                    }
                }
            }
}
