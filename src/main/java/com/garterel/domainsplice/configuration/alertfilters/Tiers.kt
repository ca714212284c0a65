package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.getVROpsResources

/**
 * A list of tier names to filter on. The alert source resource must be a member of one of the
 * Tiers in this list.
 * @property tiers A list of tiers to validate membership against.
 */
data class Tiers(val tiers: Set<String>) : ScopeFilterType() {
    /**
     * Stays empty until initialize runs, so appliesTo matches no alert before then unless tiers is
     * empty.
     */
    private var tierResources: Set<String> = emptySet()

    override suspend fun initialize(vROpsClient: VROpsClient) {
        val type = VROpsResourceType("Container", "Tier")
        tierResources = getChildrenIdentifiers(vROpsClient, tiers, type)
    }

    override fun appliesTo(alert: VROpsAlert): Boolean {
        // An empty tier set applies no filtering.
        return tiers.isEmpty() || alert.resourceReference in tierResources
    }

    override suspend fun validate(vROpsClient: VROpsClient) {
        if (tiers.isEmpty()) {
            return
        }

        // Same resource type as initialize, so validation checks the same tiers that initialize
        // resolves.
        val type = VROpsResourceType("Container", "Tier")
        val resources = vROpsClient.getResources(type)

        val retrievedTiers = resources.getVROpsResources().map { it.name }

        // Names are compared exactly, so a tier whose case differs counts as missing.
        val invalidMembers = tiers.filter { it !in retrievedTiers }

        if (invalidMembers.isNotEmpty()) {
            throw ConfigurationException(
                "Could not find the following Tiers from the 'tiers' filter: $invalidMembers. " +
                        "Available tiers are $retrievedTiers")
        }
    }
}
