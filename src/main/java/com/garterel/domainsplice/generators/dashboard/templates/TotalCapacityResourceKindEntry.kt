/*
 * Exposes the dashboard's resourceKindEntry as an (IVROpsResourceType) -> String, bound to the
 * dashboard passed at construction.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

internal class TotalCapacityResourceKindEntry(dashboard: DashboardJson.Dashboard) : (IVROpsResourceType) -> String by dashboard::resourceKindEntry
