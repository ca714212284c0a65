/*
 * Attaches the dashboard's standard metric configuration, built from the group details dashboard's
 * configuration, to a widget.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.generators.builders.Json

class KpisWidget(
        private val dashboard : DashboardJson.Dashboard,
        private val groupDetailsDashboard: GroupDetailsDashboard) : (Json.Object) -> Unit {
    override fun invoke(widget: Json.Object) {
        // with(dashboard) makes getStandardMetricConfiguration resolve against the dashboard as
        // receiver.
        with(dashboard) {
            widget.withMetrics(getStandardMetricConfiguration(groupDetailsDashboard.configuration))
        }
    }
}
