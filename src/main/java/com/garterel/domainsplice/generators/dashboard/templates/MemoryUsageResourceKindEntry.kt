/*
 * Wraps the dashboard's resourceKindEntry as a (IVROpsResourceType) -> String; the delegation
 * binds to the dashboard given at construction.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

internal class MemoryUsageResourceKindEntry(dashboard: DashboardJson.Dashboard) : (IVROpsResourceType) -> String by dashboard::resourceKindEntry
