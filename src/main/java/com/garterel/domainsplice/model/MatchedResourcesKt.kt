/*
 * Returns the matched resources for one type from the map, or a new empty MatchedResources when
 * the type has no entry, so the result is never null.
 */
@file:JvmName("MatchedResourcesKt")

package com.garterel.domainsplice.model

import com.garterel.domainsplice.configuration.ResourceTypeConfiguration

fun Map<ResourceTypeConfiguration, MatchedResources>.getMatchedResourcesForType(resourceType: ResourceTypeConfiguration): MatchedResources =
        this[resourceType] ?: MatchedResources(emptyList())
