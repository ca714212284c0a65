/*
 * Filters alerts by a configured set of alert definition names or ids, and checks that set against
 * the definitions the vROps client returns. appliesTo passes an alert when the set is empty or
 * holds the alert's name or definition; validate pools every id and name from the response and
 * rejects configured entries not found there.
 */
package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Filters alerts based on a set of alert definition ids or names.
 * @property alertDefinitions A set of alert definition ids or names.
 */
data class AlertDefinitions(val alertDefinitions: Set<String>): TriggerFilterType(){
    override fun appliesTo(alert: VROpsAlert): Boolean {
        // An empty set passes every alert; otherwise one match on either the alert's name or its
        // definition is enough.
        return alertDefinitions.isEmpty() || alertDefinitions.contains(alert.name) || alertDefinitions.contains(alert.definition)
    }

    internal override suspend fun validate(vrOpsClient: VROpsClient) {
        //Validate the definitions the user specified in the configuration still exist.
        if(alertDefinitions.isEmpty()) {
            return
        }
        val existingAlertDefs: ObjectNode = vrOpsClient.getAlertDefinitions()
        val definitionNamesAndIds = try {
            // Each entry adds whichever of id and name it can read, e.g. an entry with only an id
            // adds just that id; only a malformed top-level response fails the parse.
            existingAlertDefs.asDocumentRoot().dig("alertDefinitions").asJsonArray().flatMap {
                val name = try {
                    it.asJsonObject().dig("name").asString()
                } catch (e: JsonException) {
                    null
                }
                val id = try {
                    it.asJsonObject().dig("id").asString()
                } catch (e: JsonException) {
                    null
                }
                listOfNotNull(id, name)
            }
        } catch (e: JsonException) {
            throw ConfigurationException("Could not parse alertDefinitions response. Cannot validate alertDefinitions filter.")
        }

        // Matching is by exact string equality against the pooled list, so a configured entry
        // passes if it equals any definition's name or id.
        val invalidDefs = alertDefinitions.filterNot { definitionNamesAndIds.contains(it) }
        if(invalidDefs.isNotEmpty()) {
            throw ConfigurationException("The following Alert Definition names and/or ids in the 'alertDefinitions' filter are not present in Aria Operations: $invalidDefs")
        }
    }
}
