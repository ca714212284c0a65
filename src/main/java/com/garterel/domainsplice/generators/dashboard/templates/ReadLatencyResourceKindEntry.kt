/*
 * Delegates the (IVROpsResourceType) -> String call to the resourceKindEntry of the dashboard
 * captured when this object is built.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

internal class ReadLatencyResourceKindEntry(dashboard: DashboardJson.Dashboard) : (IVROpsResourceType) -> String by dashboard::resourceKindEntry
