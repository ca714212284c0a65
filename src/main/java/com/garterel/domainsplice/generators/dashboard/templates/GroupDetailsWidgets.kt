/*
 * Adds the widgets of a group details dashboard to the given Dashboard builder. It creates a
 * resource selector, a health sparkline, a child count, an alert volume and a top alerts list.
 * Then, for each resource kind whose group hierarchies contain the template's group type, it adds
 * a heatmap with a relationships widget and a KPI widget below it. Each heatmap feeds its
 * relationships and KPI widgets through RESOURCE_ID interactions, and the selector feeds the
 * heatmaps and the four summary widgets. Every widget is created before any interaction refers to
 * it.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.ColumnField
import com.garterel.domainsplice.generators.builders.ColumnState
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.DashboardJson.Coords
import com.garterel.domainsplice.generators.builders.DashboardJson.Dashboard

internal class GroupDetailsWidgets(private val template: GroupDetailsDashboard) : (Dashboard) -> Unit {

    override fun invoke(dashboardBuilder: Dashboard) {

        // Resource selector
        val selector = dashboardBuilder.widget("${template.groupType.resourceKind} Selector", "ResourceList", Coords(7, 3, 1, 1), listOf(ColumnState("permResGrid_widget",
                mutableListOf<ColumnField>().apply {
                    // The list holds 46 columns, h1 to h46, and h2 is the only one left with the
                    // default flag.
                    add(ColumnField("h1", true))
                    add(ColumnField("h2"))
                    for (i in 3..46)
                        add(ColumnField("h$i", true))
                }))) {

            field("mode", 0)
            objectField("selectFirstRow") {
                field("selectFirstRow", true)
            }
            objectField("tagFilter") {
                objectField("value") {
                    arrayField("adapterInstance") {}
                    // The filter limits the list to the Container adapter kind and to the group
                    // type's resource kind entry.
                    arrayField("adapterKind") {
                        element("Container")
                    }
                    field("exclaim", false)
                    arrayField("kind") {
                        element(dashboardBuilder.resourceKindEntry(template.groupType))
                    }
                }
            }
            arrayField("additionalColumns") {
                // Adds one column per score name, each keyed like "Health|populationAverage".
                listOf("Health", "Efficiency", "Risk").forEach {
                    obj {
                        template.additionalColumn(this, it, "$it|populationAverage", "$it|Average Score Of All Group Members", dashboardBuilder.resourceKindEntry(template.groupType))
                    }
                }
            }

            field("title", "${template.groupType.resourceKind} Selector")
        }

        // Sparkline
        val sparkline = dashboardBuilder.widget("${template.groupType.resourceKind} Health", "SparklineChart", Coords(3, 3, 4, 1), config = HealthSparkConfig(dashboardBuilder, template))

        // IntSummaryEnvironment
        val intEnv = dashboardBuilder.widget("${template.groupType.resourceKind} Child Count", "IntSummaryEnvironment", Coords(4, 3, 4, 4))

        // IntSummaryAlertVolume
        val alertVolume = dashboardBuilder.widget("${template.groupType.resourceKind} Alert Volume", "IntSummaryAlertVolume", Coords(6, 3, 1, 8))

        // Problem Alerts List
        val alerts = dashboardBuilder.widget("Top Alerts", "ProblemAlertsList", Coords(6, 3, 4, 8))

        // Heatmaps, one per resource kind that has a hierarchy containing the group type
        var y = 14
        // Holds the resource kinds that already have a heatmap, so a kind reached through several
        // hierarchies or resource types gets only one block.
        val completed = mutableListOf<String>()
        val heatmaps = template.configuration.resourceTypes.flatMap { resourceType ->
            val hierarchies = resourceType.groupHierarchies.filter { it.contains(template.groupType) }
            hierarchies.mapNotNull { hierarchy ->
                if (!completed.contains(resourceType.vROps.type.resourceKind)) {
                    completed.add(resourceType.vROps.type.resourceKind)
                    // The y value is passed as the last Coords argument, so the first heatmap sits
                    // at 14.
                    val heatmap = dashboardBuilder.widget(resourceType.vROps.type.resourceKind, "Heatmap", Coords(8, 6, 1, y), config = HeatMapWidget(resourceType, template, hierarchy, dashboardBuilder))
                    y += 8

                    // Relationship
                    val relationships = dashboardBuilder.widget("Relationships", "ResourceRelationship", Coords(6, 3, 1, y))

                    // KPI
                    val kpis = dashboardBuilder.widget("KPIs", "SparklineChart", Coords(6, 3, 4, y), config = KpisWidget(dashboardBuilder, template))
                    // The next block starts 14 rows lower, for example heatmap at 14,
                    // relationships and KPIs at 22, next heatmap at 28.
                    y += 6

                    // A selection in this heatmap drives only the relationships and KPI widgets of
                    // its own block.
                    listOf(relationships, kpis).forEach { widget ->
                        dashboardBuilder.widgetInteraction(DashboardJson.InteractionType.RESOURCE_ID, heatmap, widget)
                    }
                    return@mapNotNull heatmap
                } else {
                    // The kind is already covered; mapNotNull drops this null, so heatmaps keeps
                    // only the first heatmap per kind.
                    return@mapNotNull null
                }
            }
        }
        // The per-block relationships and KPI widgets are left out here because their heatmap
        // drives them.
        val widgets = heatmaps.plus(listOf(sparkline, alertVolume, alerts, intEnv))

        // The selector is the source of the RESOURCE_ID interaction for every heatmap and summary
        // widget.
        widgets.forEach { widget -> dashboardBuilder.widgetInteraction(DashboardJson.InteractionType.RESOURCE_ID, selector, widget) }
    }

}
