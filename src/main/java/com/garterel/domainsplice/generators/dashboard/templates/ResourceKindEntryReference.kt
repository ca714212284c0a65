/*
 * Wraps dashboard.resourceKindEntry as a function object that maps a resource type to its kind
 * entry string.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.DashboardJson
import com.garterel.domainsplice.model.vrops.IVROpsResourceType

class ResourceKindEntryReference(private val dashboard: DashboardJson.Dashboard) : (IVROpsResourceType) -> String {
    override fun invoke(type: IVROpsResourceType): String {
        return dashboard.resourceKindEntry(type)
    }

}
