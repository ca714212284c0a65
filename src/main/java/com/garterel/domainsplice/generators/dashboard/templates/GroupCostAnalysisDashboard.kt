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
    internal val groupType: VROpsGroupType,
    internal val childSelector: CostAnalysisChildSelector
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
                DashboardContents(this@GroupCostAnalysisDashboard).invoke(this)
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
    internal fun Json.Object.resourceWidgetDefaults(resourceKindId: String, relationshipMode: Int, selfProvider: Boolean = false) {
        widgetDefaults(relationshipMode, selfProvider)

        //TODO: Determine the modes
        field("mode", "all")
        field("filterMode", "tagPicker")
        field("depth", 1)
        objectField("selectFirstRow") { field("selectFirstRow", true) }
        objectField("tagFilter") { field("resourceKindId", resourceKindId) }
    }

    internal fun Json.Object.scoreboardWidgetDefaults(selfProvider: Boolean = false) {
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

    internal fun Json.Object.scoreboardMetricDefaults() {
        field("mode", "resourceKind")
        field("subMode", "resourceKindAll")
        // Left empty because metrics are supplied per resource kind through "resourceKindMetrics",
        // matching mode "resourceKind".
        arrayField("resourceMetrics") { }
    }

    /**
     * Only works for metrics from specific [ResourceKind]
     */
    internal fun Json.Object.scoreboardResourceKindMetrics(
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
    internal fun Json.Object.additionalColumn(label: String, key: String, name: String, resourceKindId: String) {
        field("boxLabel", label)
        field("metricKey", key)
        field("metricName", name)
        field("resourceKindId", resourceKindId)
    }

    // Explicit-receiver forms of the helpers above, for the column and scoreboard classes
    @JvmName("additionalColumnOf")
    internal fun additionalColumn(obj: Json.Object, title: String, attribute: String, metricStat: String, resourceKindId: String) =
        obj.additionalColumn(title, attribute, metricStat, resourceKindId)

    @JvmName("scoreboardWidgetDefaultsOf")
    internal fun scoreboardWidgetDefaults(obj: Json.Object) = obj.scoreboardWidgetDefaults()

    @JvmName("scoreboardMetricDefaultsOf")
    internal fun scoreboardMetricDefaults(obj: Json.Object) = obj.scoreboardMetricDefaults()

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
