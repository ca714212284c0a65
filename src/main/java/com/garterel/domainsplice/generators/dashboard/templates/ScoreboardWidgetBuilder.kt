/*
 * Configures a given JSON object as a scoreboard widget listing nine virtual machine metrics
 * covering cost, usage and CPU health. It first applies the dashboard's scoreboard defaults to the
 * widget. It then builds a nested metric object, applies the metric defaults to it and appends one
 * entry per metric to its resourceKindMetrics array. All entries share the kind id supplied at
 * construction.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

internal class ScoreboardWidgetBuilder(
    private val dashboard: GroupCostAnalysisDashboard,
    private val vmKindId: String,
) : (Json.Object) -> Unit {
    override fun invoke(widget: Json.Object) {
        // Running inside the dashboard's scope makes its helper functions callable on the widget
        // and on the nested builders.
        with(dashboard) {
            widget.scoreboardWidgetDefaults()
            widget.objectField("metric") {
                scoreboardMetricDefaults(this)
                // Each obj block adds one element, so the order of the blocks below is the order
                // of the array entries.
                arrayField("resourceKindMetrics") {
                    obj {
                        // Each call passes a title, an attribute key, a pipe-separated metric
                        // label, the kind id and the fixed text "Virtual Machine".
                        scoreboardResourceKindMetrics("MTD Total Cost", "cost|monthlyTotalCost", "Cost|MTD Total Cost", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("Projected Cost", "cost|monthlyProjectedCost", "Cost|Monthly Projected Total Cost", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("Effective Cost", "cost|effectiveTotalCost", "Cost|Effective Total Cost", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("Memory Usage", "mem|usage_average", "Memory|Usage", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("CPU Usage", "cpu|usage_average", "CPU|Usage", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("Disk Space Workload", "diskspace|workload", "Disk Space|Workload", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("Potential Savings", "cost|reclaimableCost", "Cost|Potential Savings", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("CPU Ready", "cpu|readyPct", "CPU|Ready", vmKindId, "Virtual Machine")
                    }
                    obj {
                        scoreboardResourceKindMetrics("CPU Contention", "cpu|capacity_contentionPct", "CPU|Contention", vmKindId, "Virtual Machine")
                    }
                }
            }
        }
    }
}
