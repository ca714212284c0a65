/*
 * Fills a JSON object with a "# of VMs" scoreboard for one datastore kind.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class NumberOfVmsScoreboard(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    /**
     * MaxNumberOfVmsScoreboard calls the same helper, but with the maximum-VM metric instead.
     */
    override fun invoke(obj: Json.Object) { with(dashboard) { obj.scoreboardResourceKindMetrics("# of VMs", "summary|total_number_vms", "Summary|Total Number of VMs", datastoreKindId, "Datastore") } }
}
