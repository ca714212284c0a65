/*
 * Turns a dashboard's resourceKindEntry into a standalone (IVROpsResourceType) -> String by
 * delegating to that bound member reference.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

internal class HealthResourceKindEntry(dashboard: DashboardJson.Dashboard) : (IVROpsResourceType) -> String by dashboard::resourceKindEntry
