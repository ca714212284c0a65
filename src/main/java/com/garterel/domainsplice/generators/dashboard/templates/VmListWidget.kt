/*
 * Fills a resource-list widget for the VM kind on the group cost analysis dashboard. It applies
 * the widget defaults first. It then adds an additionalColumns array with four columns in this
 * order: month-to-date cost, disk space, vCPUs and total datastore latency.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

/**
 * Resource list of the virtual machines with their cost and hardware columns
 */
internal class VmListWidget(
    private val dashboard: GroupCostAnalysisDashboard,
    private val vmKindId: String,
) : (Json.Object) -> Unit {
    /**
     * with(dashboard) makes resourceWidgetDefaults and additionalColumn resolve against the
     * dashboard passed in, so these calls only work inside this scope.
     */
    override fun invoke(widget: Json.Object) = with(dashboard) {
        widget.resourceWidgetDefaults(vmKindId, -1)
        widget.arrayField("additionalColumns") {
            // Each obj block appends one column object to the array, in the order written. Each
            // column gets a display name, a metric key, a pipe-separated label path and the VM
            // kind id.
            obj {
                additionalColumn("MTD VM Cost", "cost|monthlyTotalCost", "cost|MTD VM Total Cost (US$)", vmKindId)
            }
            obj {
                additionalColumn(
                    "Disk Space (GB)",
                    "config|hardware|disk_Space",
                    "Configuration|Hardware|Disk Space (GB)",
                    vmKindId
                )
            }
            obj {
                additionalColumn(
                    "vCPUs",
                    "config|hardware|num_Cpu",
                    "Configuration|Hardware|Number of CPUs (vCPUs)",
                    vmKindId
                )
            }
            // This key and its label read the aggregate of all datastore instances rather than a
            // single one.
            obj {
                additionalColumn(
                    "Total Latency (ms)",
                    "datastore:Aggregate of all instances|totalLatency_average",
                    "Datastore:Aggregate of all instances|Total Latency (ms)",
                    vmKindId
                )
            }
        }
    }
}
