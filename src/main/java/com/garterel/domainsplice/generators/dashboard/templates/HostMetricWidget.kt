/*
 * Configures a scoreboard widget that shows cost and usage metrics of host objects. Inside the
 * dashboard's scope it applies the scoreboard widget defaults. It then builds a nested metric
 * object whose resourceKindMetrics array holds nine entries. Each entry is made by
 * scoreboardResourceKindMetrics from a label, a metric key, a display name, the host kind id and
 * the fixed kind name Host System.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class HostMetricWidget(
    private val dashboard: GroupCostAnalysisDashboard,
    private val hostKindId: String,
) : Function1<Json.Object, Unit> {
    /**
     * The whole body runs inside with(dashboard), so the dashboard's helpers resolve against the
     * widget and against each nested object the builders create.
     */
    override fun invoke(widget: Json.Object) = with(dashboard) {
        widget.scoreboardWidgetDefaults()
        widget.objectField("metric") {
            // Because it is called inside the objectField block, these defaults go with the metric
            // object built here rather than with the widget itself.
            scoreboardMetricDefaults()
            // Every entry repeats the host kind id and the literal Host System, so a different
            // kind name would have to be changed in all nine calls.
            arrayField("resourceKindMetrics") {
                obj {
                    // The first three entries read the monthly cost metrics: server hardware,
                    // network and host OS license.
                    scoreboardResourceKindMetrics(
                        "Monthly Server Cost", "cost|hardwareTotalCost",
                        "Cost|Monthly Server Hardware Total Cost", hostKindId, "Host System"
                    )
                }
                obj {
                    scoreboardResourceKindMetrics(
                        "Monthly Network Cost", "cost|networkTotalCost",
                        "Cost|Monthly Network Total Cost", hostKindId, "Host System"
                    )
                }
                obj {
                    scoreboardResourceKindMetrics(
                        "Monthly OS License Cost", "cost|hostOslTotalCost",
                        "Cost|Monthly Host OS License Total Cost", hostKindId, "Host System"
                    )
                }
                obj {
                    // The next three show the host's CPU, memory and disk space usage.
                    scoreboardResourceKindMetrics(
                        "CPU Usage", "cpu|usage_average",
                        "CPU|Usage", hostKindId, "Host System"
                    )
                }
                obj {
                    scoreboardResourceKindMetrics(
                        "Memory Usage", "mem|host_usagePct",
                        "Memory|Usage / Usable", hostKindId, "Host System"
                    )
                }
                obj {
                    scoreboardResourceKindMetrics(
                        "Disk Space Usage", "diskspace|total_usage",
                        "Disk Space|Utilization", hostKindId, "Host System"
                    )
                }
                obj {
                    // The last three come from summary metrics: whether the host is considered for
                    // balance, its maximum number of VMs and its number of vMotions.
                    scoreboardResourceKindMetrics(
                        "Consider for Balance", "summary|consider_for_balance",
                        "Summary|Consider For Balance", hostKindId, "Host System"
                    )
                }
                obj {
                    scoreboardResourceKindMetrics(
                        "Max # of VMs", "summary|max_number_vms",
                        "Summary|Maximum Number of VMs", hostKindId, "Host System"
                    )
                }
                obj {
                    scoreboardResourceKindMetrics(
                        "# of vMotions", "summary|number_vmotion",
                        "Summary|Number of vMotions", hostKindId, "Host System"
                    )
                }
            }
        }
    }
}
