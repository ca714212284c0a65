/*
 * Builds the details dashboard for one group type and provides helpers that its widgets use to
 * fill heat-map JSON objects. generate writes a dashboard file named after the group's resource
 * kind and lets GroupDetailsWidgets populate it. Heat-map widget classes then call heatMapConfig,
 * which uses private Json.Object extensions to write the colour scheme, colour-by metric,
 * grouping, name and resource kind onto the widget object.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json
import com.garterel.domainsplice.generators.dashboard.IDashboardTemplate
import com.garterel.domainsplice.model.vrops.IVROpsResourceType
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import java.io.OutputStream

class GroupDetailsDashboard(override val configuration: DomainSpliceConfiguration,
                            internal val groupType: VROpsGroupType) :
        IDashboardTemplate {
    /**
     * The name is reused as the last segment of the dashboard path in generate, after the group's
     * resource kind and a slash.
     */
    override val name: String = "ServiceNow ${groupType.resourceKind} Details"

    override fun generate(stream: OutputStream, generateUuid: () -> String) {
        DashboardJson.file(stream, "ServiceNow", generateUuid) {
            dashboard("${groupType.resourceKind}/$name") {
                GroupDetailsWidgets(this@GroupDetailsDashboard).invoke(this)
            }
        }
    }

    internal fun heatMapConfig(obj: Json.Object,
                               hierarchy: HierarchyConfiguration,
                               resourceType: ResourceTypeConfiguration,
                               name : String,
                               metricKey: String,
                               colorOption: ColorOption,
                               resourceKindEntry: (IVROpsResourceType) -> String) {
        // Each option maps to a direction and a percent flag, and both helpers write the same
        // "color" field, so one colour scheme is set per call.
        when (colorOption) {
            ColorOption.GREEN_TO_RED -> {
                obj.greenToRed(isPercent = false)
            }
            ColorOption.GREEN_TO_RED_PERCENT -> {
                obj.greenToRed(isPercent = true)
            }
            ColorOption.RED_TO_GREEN -> {
                obj.redToGreen(isPercent = false)
            }
            ColorOption.RED_TO_GREEN_PERCENT -> {
                obj.redToGreen(isPercent = true)
            }
        }

        obj.colorBy(metricKey, name)

        // Group by the level below the group in the hierarchy, or by the group itself when it is the last level
        val groupIndex = hierarchy.indexOf(groupType)

        // Example: in a three-level hierarchy, a group at index 0 is grouped by the level at index
        // 1, while a group at index 2 fails the check (3 is not below 3) and is grouped by itself.
        if (groupIndex + 1 < hierarchy.size) {
            obj.groupBy(hierarchy[groupIndex + 1], resourceKindEntry(hierarchy[groupIndex + 1]))
        }
        else {
            obj.groupBy(groupType, resourceKindEntry(groupType))
        }

        obj.field("name", name)
        // The resource kind comes from the configured resource type rather than the group, so the
        // widget shows resources of that type while grouping by a hierarchy level.
        obj.field("resourceKind", resourceKindEntry(resourceType.vROps.type))
    }

    private enum class GroupByLevel {
        FIRST,
        SECOND
    }

    internal enum class ColorOption {
        GREEN_TO_RED,
        GREEN_TO_RED_PERCENT,
        RED_TO_GREEN,
        RED_TO_GREEN_PERCENT
    }

    /**
     * The level picks the JSON key: FIRST writes "groupBy" and SECOND writes "thenBy";
     * heatMapConfig relies on the default FIRST.
     */
    private fun Json.Object.groupBy(resourceType: IVROpsResourceType, parentResourceKindEntry: String, level: GroupByLevel = GroupByLevel.FIRST) {
        objectField(if(level == GroupByLevel.FIRST) "groupBy" else "thenBy", GroupByFields(resourceType, parentResourceKindEntry))
    }

    internal fun Json.Object.additionalColumn(label: String, key: String, name: String, resourceKindId: String) {
        field("boxLabel", label)
        field("metricKey", key)
        field("metricName", name)
        field("resourceKindId", resourceKindId)
    }

    /**
     * On the JVM the extension above takes the object as its first parameter, so this wrapper
     * needs its own JVM name to avoid a clashing signature.
     */
    @JvmName("additionalColumnOf")
    internal fun additionalColumn(obj: Json.Object, label: String, key: String, name: String, resourceKindId: String) =
        obj.additionalColumn(label, key, name, resourceKindId)

    private fun Json.Object.greenToRed(isPercent: Boolean = true) {
        objectField("color", GreenToRedColors(isPercent))
    }

    private fun Json.Object.redToGreen(isPercent: Boolean = true) {
        objectField("color", RedToGreenColors(isPercent))
    }

    /**
     * heatMapConfig passes the widget's display name as the value, next to the metric whose
     * reading drives the colour.
     */
    private fun Json.Object.colorBy(metricKey: String, value: String) {
        objectField("colorBy") {
            field("metricKey", metricKey)
            field("value", value)
        }
    }
}
