/*
 * A scope filter that passes alerts whose resource reference is among identifiers resolved from
 * the named Container/BusinessService resources. Call initialize before appliesTo when names are
 * configured. Until then the resolved set is empty and every alert is rejected. validate checks
 * each configured name against the server's application list.
 */
package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.getVROpsResources

data class Applications(val applications: Set<String>) : ScopeFilterType() {

    /**
     * Written only by initialize, and read by appliesTo.
     */
    private var applicationResources:Set<String> = emptySet()

    override suspend fun initialize(vROpsClient: VROpsClient) {
        val type = VROpsResourceType("Container", "BusinessService")
        applicationResources = getChildrenIdentifiers(vROpsClient, applications, type)
    }

    override fun appliesTo(alert: VROpsAlert): Boolean {
        return applications.isEmpty() || applicationResources.contains(alert.resourceReference)
    }

    override suspend fun validate(vROpsClient: VROpsClient) {
        if(applications.isEmpty()) {
            return
        }
        val type = VROpsResourceType("Container", "BusinessService")
        val retrievedApplications = vROpsClient.getResources(type).getVROpsResources().map { it.name }
        // Names must match exactly, so a name differing only in case counts as missing.
        val invalidMembers = applications.filterNot { retrievedApplications.contains(it) }
        if(invalidMembers.isNotEmpty()) {
            // Listing the available names beside the missing ones lets the configuration be
            // corrected in one pass.
            throw ConfigurationException("Could not find the following Applications from the 'applications' filter: $invalidMembers. Available applications are $retrievedApplications")
        }
    }
}
