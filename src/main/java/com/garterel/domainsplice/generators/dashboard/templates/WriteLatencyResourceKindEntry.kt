/*
 * Presents the dashboard's resourceKindEntry as an (IVROpsResourceType) -> String, delegating
 * every call to that bound member reference.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

internal class WriteLatencyResourceKindEntry(dashboard: DashboardJson.Dashboard) : (IVROpsResourceType) -> String by dashboard::resourceKindEntry
