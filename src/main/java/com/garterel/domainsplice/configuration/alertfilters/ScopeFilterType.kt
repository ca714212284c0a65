/*
 * This is the sealed base for alert scope filters. Jackson picks among its five subtypes by the
 * "type" property. Each subtype decides per alert through appliesTo and has suspend initialize and
 * validate hooks that take the client. Subtypes share a helper that turns parent resource names
 * into their related resource IDs.
 */
package com.garterel.domainsplice.configuration.alertfilters

import com.garterel.domainsplice.helper.asyncFlatMap
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.vrops.VROpsAlert
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = Objects::class, name = "objects"),
        JsonSubTypes.Type(value = ObjectTypes::class, name = "objectTypes"),
        JsonSubTypes.Type(value = Tags::class, name = "tags"),
        JsonSubTypes.Type(value = Applications::class, name = "applications"),
        JsonSubTypes.Type(value = Tiers::class, name = "tiers"))
sealed class ScopeFilterType {
    internal abstract suspend fun initialize(vROpsClient: VROpsClient)

    abstract fun appliesTo(alert: VROpsAlert): Boolean
    internal abstract suspend fun validate(vROpsClient: VROpsClient)

    /**
     * For each name, the helper fetches the children, narrowed by resourceType when one is given.
     * It reads every resourceList entry's relatedResources strings and merges the results into a
     * HashSet. IDs shared by several parents therefore appear once, and no names gives an empty
     * set.
     */
    protected suspend fun getChildrenIdentifiers(vROpsClient: VROpsClient, resourceNames: Collection<String>, resourceType: VROpsResourceType? = null) = with(vROpsClient) {
        resourceNames.asyncFlatMap("Get Child IDs for $resourceNames") { name ->
            (resourceType?.let { asDocumentRoot(getChildrenByParentName(name, it)) } ?:
            asDocumentRoot(getChildrenByParentName(name)))
                    .dig("resourceList").asJsonArray()
                    .flatMap { it.asJsonObject()
                            .dig("relatedResources").asJsonArray()
                            .map { it.asString() } }
        }.toHashSet()
    }
    }
