/*
 * Fills a resource widget for host objects with cost-related columns. The dashboard's widget
 * defaults are applied first. Then an additionalColumns array receives seven column builders, each
 * bound to the same dashboard and host kind id.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class HostCostWidget(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String,
) : Function1<Json.Object, Unit> {
    override fun invoke(widget: Json.Object) {
        with(dashboard) { widget.resourceWidgetDefaults(hostKindId, 1) }
        // Each column class implements Function1<Json.Object, Unit>, so an instance can be handed
        // straight to obj in place of a lambda.
        widget.arrayField("additionalColumns") {
            obj(MtdServerCostColumn(dashboard, hostKindId))
            obj(TotalVmsColumn(dashboard, hostKindId))
            obj(RunningVmsColumn(dashboard, hostKindId))
            obj(VMotionsColumn(dashboard, hostKindId))
            obj(DatastoreCountColumn(dashboard, hostKindId))
            obj(DatastoreLatencyColumn(dashboard, hostKindId))
            obj(TotalCapacityColumn(dashboard, hostKindId))
        }
    }
}
