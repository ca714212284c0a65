/*
 * Adds the standard metric configuration, built from the group dashboard's configuration, to a
 * widget; the with block resolves withMetrics and getStandardMetricConfiguration against the
 * dashboard.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

internal class HealthSparkConfig(private val dashboard: DashboardJson.Dashboard, private val groupDetails: GroupDetailsDashboard) : (Json.Object) -> Unit {
    override fun invoke(widget: Json.Object) {
        with(dashboard) {
            widget.withMetrics(getStandardMetricConfiguration(groupDetails.configuration))
        }
    }
}
