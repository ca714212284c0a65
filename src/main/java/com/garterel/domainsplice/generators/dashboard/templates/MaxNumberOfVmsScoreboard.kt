/*
 * Fills a JSON object with a "Max # of VMs" scoreboard for one datastore kind.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class MaxNumberOfVmsScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * The label, metric key and name path are fixed, so only the kind id varies between instances.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("Max # of VMs", "summary|max_number_vms", "Summary|Maximum Number of VMs", datastoreKindId, "Datastore") } }
}
