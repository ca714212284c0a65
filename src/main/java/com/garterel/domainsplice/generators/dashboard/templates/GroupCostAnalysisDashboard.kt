package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json
import com.garterel.domainsplice.generators.dashboard.IDashboardTemplate
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import java.io.OutputStream

/**
 * Configuration of a VC Object Groups Cost Analysis Dashboard.
 *
 * The [childSelector] parameter selects one of the following child resource kinds:
 * - [CostAnalysisChildSelector.VM]
 * - [CostAnalysisChildSelector.HOST_SYSTEM]
 * - [CostAnalysisChildSelector.DATASTORE]
 *
 * @property groupType describes the type of group this dashboard supports such as "Cluster Cost Analysis" or "Datacenter Cost Analysis"
 * @property childSelector determines the child resource kind named in the dashboard title
 */
class GroupCostAnalysisDashboard(
    override val configuration: DomainSpliceConfiguration,
    private val groupType: VROpsGroupType,
    private val childSelector: CostAnalysisChildSelector
) : IDashboardTemplate {

    /**
     * Built once at construction from constructor properties. For example, with childSelector
     * HOST_SYSTEM and a group resource kind "X", the name is "ServiceNow X Cost Analysis by Host
     * System".
     */
    override val name = "ServiceNow ${this.groupType.resourceKind} Cost Analysis by ${this.getNameSelector()}"

    override fun generate(stream: OutputStream, generateUuid: () -> String) {
        DashboardJson.file(stream, "ServiceNow", generateUuid) {
            // The label qualifier is needed because inside the builder lambdas a bare `name` or
            // `groupType` could resolve to the receiver instead of this template. The dashboard
            // path is the group resource kind, a slash, then the name.
            dashboard("${this@GroupCostAnalysisDashboard.groupType.resourceKind}/${this@GroupCostAnalysisDashboard.name}", 12) {
                // Resolved once and shared, so every column and scoreboard metric below points at
                // the same VirtualMachine kind id.
                val vmKindId = resourceKind("VMWARE", "VirtualMachine")

                // Resource list of the virtual machines with their cost and hardware columns
                widget("ResourceList") {
                    // Uses relationship mode -1, unlike the scoreboard's fixed 0.
                    resourceWidgetDefaults(vmKindId, -1)
                    // Columns appear in the same order the objects are added to this array.
                    arrayField("additionalColumns") {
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

                // Scoreboard of the virtual machine cost breakdown
                widget("Scoreboard") {
                    scoreboardWidgetDefaults()
                    objectField("metric") {
                        scoreboardMetricDefaults()
                        arrayField("resourceKindMetrics") {
                            // Each object becomes one scoreboard box for a month-to-date cost
                            // metric of the virtual machine kind.
                            obj {
                                scoreboardResourceKindMetrics(
                                    "MTD VM Memory Cost",
                                    "cost|memoryCost",
                                    "Cost|MTD VM Memory Cost",
                                    vmKindId,
                                    "Virtual Machine"
                                )
                            }
                            obj {
                                scoreboardResourceKindMetrics(
                                    "MTD VM CPU Cost",
                                    "cost|cpuCost",
                                    "Cost|MTD VM CPU Cost",
                                    vmKindId,
                                    "Virtual Machine"
                                )
                            }
                            obj {
                                scoreboardResourceKindMetrics(
                                    "MTD VM Storage Cost",
                                    "cost|storageCost",
                                    "Cost|MTD VM Storage Cost",
                                    vmKindId,
                                    "Virtual Machine"
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Possible options for selecting child [ResourceKind]s of the [VROpsGroupType]s default resources
     */
    enum class CostAnalysisChildSelector {
        VM,
        HOST_SYSTEM,
        DATASTORE
    }

    // region Widget Helpers

    private fun Json.Object.widgetDefaults(relationshipMode: Int, selfProvider: Boolean = false) {
        // Each setting is nested under an object field with the same key, e.g.
        // {"relationshipMode": {"relationshipMode": -1}}.
        objectField("relationshipMode") { field("relationshipMode", relationshipMode) }
        objectField("selfProvider") { field("selfProvider", selfProvider) }
    }

    /**
     * Default settings for resource widgets
     *
     * Does not handle castmates
     */
    private fun Json.Object.resourceWidgetDefaults(resourceKindId: String, relationshipMode: Int, selfProvider: Boolean = false) {
        widgetDefaults(relationshipMode, selfProvider)

        //TODO: Determine the modes
        field("mode", "all")
        field("filterMode", "tagPicker")
        field("depth", 1)
        objectField("selectFirstRow") { field("selectFirstRow", true) }
        objectField("tagFilter") { field("resourceKindId", resourceKindId) }
    }

    private fun Json.Object.scoreboardWidgetDefaults(selfProvider: Boolean = false) {
        // Scoreboards always get relationship mode 0, whatever mode resource widgets use.
        widgetDefaults(0, selfProvider)

        field("visualTheme", 7)
        field("valueSize", 24)
        field("boxColumns", 3)
        field("depth", 1)
        field("maxCellCount", 100)
        field("labelSize", 16)
        field("periodLength", "last24Hour")
        field("oldMetricValues", false)
        field("refreshInterval", 300)
        objectField("refreshContent") { field("refreshContent", true) }
        objectField("showSparkline") { field("showSparkline", false) }
        objectField("mode") { field("mode", "fixed") }
        objectField("showDT") { field("showDT", true) }
        objectField("showMetricName") { field("showMetricName", true) }
        objectField("showMetricUnit") { field("showMetricUnit", true) }
        objectField("showResourceName") { field("showResourceName", true) }

        // Writes an empty "resource" array so the key is always present even though no resources
        // are listed.
        arrayField("resource") { }
    }

    private fun Json.Object.scoreboardMetricDefaults() {
        field("mode", "resourceKind")
        field("subMode", "resourceKindAll")
        // Left empty because metrics are supplied per resource kind through "resourceKindMetrics",
        // matching mode "resourceKind".
        arrayField("resourceMetrics") { }
    }

    /**
     * Only works for metrics from specific [ResourceKind]
     */
    private fun Json.Object.scoreboardResourceKindMetrics(
        label: String,
        key: String,
        name: String,
        resourceKindId: String,
        resourceKindName: String,
        stringMetric: Boolean = false
    ) {
        field("label", label)
        field("metricKey", key)
        field("metricName", name)
        field("resourceKindId", resourceKindId)
        field("resourceKindName", resourceKindName)
        // Defaults to false, and every call here passes a numeric cost metric.
        field("isStringMetric", stringMetric)
        //TODO: Determine what the unit and link do
        field("unit", "Auto")
        field("metricUnitId", -1)
        //TODO: Determine what colorMethod does
        field("colorMethod", 1)
        field("link", "")
    }

    /**
     * Writes one extra list column: the label shown on the box, plus the metric key and display
     * name read from resourceKindId.
     */
    private fun Json.Object.additionalColumn(label: String, key: String, name: String, resourceKindId: String) {
        field("boxLabel", label)
        field("metricKey", key)
        field("metricName", name)
        field("resourceKindId", resourceKindId)
    }

    // endregion

    /**
     * @return the above [childSelector] as a user friendly name to be used in the title
     */
    private fun getNameSelector(): String = when (this.childSelector) {
        CostAnalysisChildSelector.VM -> "Virtual Machine"
        CostAnalysisChildSelector.DATASTORE -> "Datastore"
        CostAnalysisChildSelector.HOST_SYSTEM -> "Host System"
    }

}
