/*
 * Writes one dashboard to the stream: a Skittles widget with badges and custom resource kinds, an
 * alert list, a KPI metric chart and a topology graph. The configuration supplies the groups and
 * resource types, and the caller's UUID function is passed straight to the JSON builder. After all
 * widgets exist, the Skittles widget is linked to each of the other three by a resource-id
 * interaction, so it must be created first and kept in a variable.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json
import com.garterel.domainsplice.generators.dashboard.IDashboardTemplate
import java.io.OutputStream

class OverviewDashboard(override val configuration: DomainSpliceConfiguration) : IDashboardTemplate
{
    // The same fixed name is used again as the dashboard's title.
    override val name: String
        get() = "ServiceNow Group Overview"

    override fun generate(stream: OutputStream,
                          generateUuid: () -> String)
    {
        DashboardJson.file(stream, "ServiceNow", generateUuid) {

             dashboard(name = name) {

                 // Placed at column 1, row 1, three wide and eighteen tall; the KPI chart sits
                 // beside it from row 7 and the topology graph starts below at row 19.
                 val skittles = widget(
                         title = "Environment Overview",
                         type = "Skittles",
                         coords = DashboardJson.Coords(
                                 height = 18,
                                 width = 3,
                                 x = 1,
                                 y = 1)) {

                     // For example, Health gets key health, while Time Remaining, Capacity
                     // Remaining and Reclaimable Capacity take explicit keys that differ from
                     // their names.
                     arrayField("badge") {

                         badge("Health")
                         badge("Workload")
                         badge("Anomalies")
                         badge("Faults")
                         badge("Risk")
                         badge("Time Remaining", "timeRemaining")
                         badge("Capacity Remaining", "capacity")
                         badge("Stress")
                         badge("Compliance")
                         badge("Efficiency")
                         badge("Reclaimable Capacity", "waste")
                         badge("Density")
                     }

                     arrayField("custom") {

                         // A single counter runs through both loops, so ids never repeat: with two
                         // unique groups and three resource types, the groups get 0 and 1 and the
                         // types get 2 to 4.
                         var id: Int = 0

                         for (uniqueGroup in configuration.uniqueGroups())
                         {
                             obj {
                                 field("id", id.toString())
                                 // The id string comes from resourceKindEntry, which is also
                                 // applied to each resource type's vROps type below.
                                 field("resourceKindId", resourceKindEntry(uniqueGroup))
                                 field("resourceKindName", uniqueGroup.resourceKind)
                             }
                             id++
                         }

                         for (resourceType in configuration.resourceTypes)
                         {
                             obj {
                                 field("id", id.toString())
                                 field("resourceKindId", resourceKindEntry(resourceType.vROps.type))
                                 field("resourceKindName", resourceType.vROps.type.resourceKind)
                             }
                             id++
                         }
                     }

                     // The mode is set to custom, matching the custom array filled above.
                     field("mode", "custom")

                     objectField("selfProvider") {
                         field("selfProvider", true)
                     }

                     field("title", "Environment Overview")
                 }

                val alertList = widget(
                        title = "Alert List",
                        type = "AlertList",
                        coords = DashboardJson.Coords(6, 3, 4, 1))

                val metricCharts = widget(
                        title = "KPIs",
                        type = "MetricChart",
                        coords = DashboardJson.Coords(
                                height = 12,
                                width = 3,
                                x = 4,
                                y = 7)) {

                    // The metric list is built from the same configuration by
                    // getStandardMetricConfiguration.
                    withMetrics(getStandardMetricConfiguration(configuration))
                }

                val topology = widget(
                        title = "Topology",
                        type = "TopologyGraph",
                        coords = DashboardJson.Coords(
                                height = 10,
                                width = 6,
                                x = 1,
                                y = 19))

                // Skittles is passed before each target widget, with resource id as the
                // interaction type.
                arrayOf(alertList, metricCharts, topology).forEach { widget ->
                    widgetInteraction(DashboardJson.InteractionType.RESOURCE_ID,
                                      skittles,
                                      widget)
                }
            }
        }
    }
}

/**
 * Appends one object holding the badge key and display name to the enclosing array.
 */
private fun Json.Array.badge(name: String, key: String)
{
    obj {
        field("badgeKey", key)
        field("badgeName", name)
    }
}

// The badge key defaults to the lower-cased badge name
private fun Json.Array.badge(name: String) = badge(name, name.toLowerCase())
