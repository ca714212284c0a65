/*
 * Builds the CPU usage heat map on a group details dashboard by handing the given JSON object to
 * heatMapConfig with a fixed title, metric key, percent colour option and this dashboard's
 * resourceKindEntry.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.configuration.HierarchyConfiguration
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

/**
 * Keeps only its constructor references and writes into whichever object each invoke receives, so
 * one instance can fill several objects.
 */
internal class HostCpuUsageHeatMap(
    private val groupDetails: GroupDetailsDashboard,
    private val hierarchy: HierarchyConfiguration,
    private val resourceConfigurationType: ResourceTypeConfiguration,
    private val dashboard: DashboardJson.Dashboard
) : (Json.Object) -> Unit {

    /**
     * Passes the same name, metric key and color option as CpuUsageHeatMap, so its entry in
     * configs carries identical settings.
     */
    override fun invoke(obj: Json.Object) {
        // Takes the _PERCENT colour option, unlike the plain GREEN_TO_RED of the latency and
        // memory maps; the bound reference resolves kinds against this dashboard.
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
