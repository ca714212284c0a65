/*
 * Fills a heat-map widget that colours resources by CPU usage, handing all field writing to the
 * group details dashboard's shared heat-map setup.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class CpuUsageHeatMap(
    private val groupDetails: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {

    override fun invoke(obj: Json.Object) {
        // The percent option makes the colour scheme use its percent form, and the dashboard's
        // resourceKindEntry turns each resource type into the string written into the widget.
        groupDetails.heatMapConfig(
            obj,
            hierarchy,
            resourceConfigurationType,
            "CPU Usage",
            "cpu|usage_average",
            GroupDetailsDashboard.ColorOption.GREEN_TO_RED_PERCENT,
            dashboard::resourceKindEntry
        )
    }
}
