/*
 * Converts vROps model objects (group types, groups, resources with their properties and metrics,
 * and bulk relationship queries) into JSON request trees built with the jsonObject and jsonArray
 * helpers. The builders share no state and need no call order. Each reads only its argument,
 * except the property and stat builders, which also read the clock once per call. The nested maps
 * mirror the body layout, so renaming a key here changes the emitted JSON.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.DomainSpliceConstants
import com.garterel.domainsplice.helper.jsonArray
import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.model.vrops.BulkRelationshipRequest
import com.garterel.domainsplice.model.vrops.IVROpsResource
import com.garterel.domainsplice.model.vrops.VROpsDoubleMetric
import com.garterel.domainsplice.model.vrops.VROpsGroup
import com.garterel.domainsplice.model.vrops.VROpsGroupType
import com.garterel.domainsplice.model.vrops.VROpsIdentifier
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.domainsplice.model.vrops.VROpsStringMetric
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Date

object VROpsBodyBuilder {
    /**
     * Only the resource kind is used; the group type's adapter kind is not part of this body.
     */
    fun buildGroupTypeBody(groupType: VROpsGroupType) = jsonObject(
        "name" to groupType.resourceKind
    )

    /**
     * Membership is defined only by the mapped rules, because the included and excluded resource
     * lists are always empty. The group's name is emitted as GROUP_NAME_PREFIX followed by
     * group.name.
     */
    fun buildGroupBody(group: VROpsGroup) = jsonObject(
        "membershipDefinition" to jsonObject(
            "rules" to jsonArray(group.rules.map {
                // Each rule's statConditionRules is passed through unchanged under the key
                // propertyConditionRules.
                jsonObject(
                    "resourceKindKey" to it.resourceKindKey,
                    "propertyConditionRules" to it.statConditionRules
                )
            }),
            "includedResources" to jsonArray(),
            "excludedResources" to jsonArray()
        ),
        "resourceKey" to jsonObject(
            "name" to "${DomainSpliceConstants.GROUP_NAME_PREFIX}${group.name}",
            "resourceKindKey" to group.type.resourceKind,
            "adapterKindKey" to group.type.adapterKind
        )
    )

    fun buildResourcePropertyBody(vROpsResource: IVROpsResource): ObjectNode {
        // Read once, so every property in the body carries the same epoch-millisecond timestamp.
        // Each entry pairs a one-element timestamps array with a one-element values array.
        val currentTime = Date().time
        return jsonObject(
            "property-content" to jsonArray(vROpsResource.properties.map {
                jsonObject(
                    "statKey" to it.key,
                    "timestamps" to jsonArray(listOf(currentTime)),
                    "values" to jsonArray(listOf(it.stringValue))
                )
            })
        )
    }

    /**
     * Each identifier becomes a resourceIdentifiers entry. Its dataType is written as toString()
     * text and its value as stringValue. An empty collection yields an empty array.
     */
    fun buildResourceBody(
        resourceType: VROpsResourceType,
        resourceName: String,
        identifiers: Collection<VROpsIdentifier>
    ) = jsonObject(
        "resourceKey" to jsonObject(
            "name" to resourceName,
            "adapterKindKey" to resourceType.adapterKind,
            "resourceKindKey" to resourceType.resourceKind,
            "resourceIdentifiers" to jsonArray(identifiers.map {
                jsonObject(
                    "identifierType" to jsonObject(
                        "name" to it.key,
                        "dataType" to it.dataType.toString(),
                        "isPartOfUniqueness" to it.isPartOfUniqueness
                    ),
                    "value" to it.stringValue
                )
            })
        )
    )

    fun buildResourceStatsBody(vropsResource: IVROpsResource): ObjectNode {
        // Captured once, so every metric shares one timestamp, as in the property builder.
        val currentTime = Date().time
        return jsonObject(
            "stat-content" to jsonArray(vropsResource.metrics.map {
                // The when picks the key by metric class: string metrics go under "value" with
                // stringValue, and double metrics under "data" with their numeric data. Because
                // the when is used as an expression with no else branch, it must cover every
                // metric subtype.
                jsonObject(
                    "statKey" to it.key,
                    "timestamps" to jsonArray(listOf(currentTime)),
                    when (it) {
                        is VROpsStringMetric -> "value" to jsonArray(listOf(it.stringValue))
                        is VROpsDoubleMetric -> "data" to jsonArray(listOf(it.data))
                    }
                )
            })
        )
    }

    /**
     * resourceIds and hierarchyDepth are passed through as given. The resource query keeps only
     * adapterKind and resourceKind.
     */
    fun buildRelationshipRequestBody(relationshipRequest: BulkRelationshipRequest) = jsonObject(
        "relationshipType" to relationshipRequest.relationshipType,
        "resourceIds" to relationshipRequest.resourceIds,
        "resourceQuery" to jsonObject(
            "adapterKind" to relationshipRequest.resourceQuery.adapterKind,
            "resourceKind" to relationshipRequest.resourceQuery.resourceKind
        ),
        "hierarchyDepth" to relationshipRequest.hierarchyDepth
    )
}
