/*
 * Turns each entry of a "groupTypes" array into a VROpsGroupType whose resourceKind is the entry's
 * "name"; bad entries are logged and skipped, and an unreadable array gives an empty list.
 * VROpsGroupType fixes adapterKind to "Container", so resourceKind alone sets its identity, and
 * Jackson builds it through VROpsGroupTypeDeserializer.
 */
package com.garterel.domainsplice.model.vrops

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Helper extension function on ObjectNode that parses out the Resource Group Types
 */
fun ObjectNode.getVROpsGroupTypes(logger: SimpleLogger? = null): List<VROpsGroupType> {
    return try {
        val groupTypeList = this.asDocumentRoot().dig("groupTypes")
        groupTypeList.asJsonArray().mapNotNull { groupTypeJson ->
            try {
                val groupTypeJsonObject = groupTypeJson.asJsonObject()

                val resourceKind = groupTypeJsonObject.dig("name").asString()
                VROpsGroupType(resourceKind)
            } catch (e: JsonException) {
                logger?.warnAndDebug("Could not create Aria Operations Group Type resource from json: ${e.localizedMessage}", e)
                null
            }
        }
    } catch (e: JsonException) {
        logger?.warnAndDebug("Could not create any Aria Operations Group Types from json: ${e.localizedMessage}", e)
        emptyList()
    }
}

/**
 * Represents an Aria Operations ResourceGroupType
 *
 * @property resourceKind Defines the type of the group resource
 */
@JsonDeserialize(using = VROpsGroupTypeDeserializer::class)
data class VROpsGroupType(
    override val resourceKind: String) : IVROpsResourceType {

    /**
     * The adapter identifier for Container
     */
    override val adapterKind: String = "Container"

    /**
     * VROpsGroup.key embeds this text, so type "Kind" and name "N" give the key
     * "Container::Kind::N".
     */
    override fun toString() : String {
        return "$adapterKind::$resourceKind"
    }

    /**
     * adapterKind is the same for every instance, so two equal VROpsGroupType values get the same
     * hash.
     */
    override fun hashCode(): Int {
        return (resourceKind.hashCode()) * adapterKind.hashCode()
    }

    /**
     * Any IVROpsResourceType with matching adapterKind and resourceKind counts as equal, not only
     * this class.
     */
    override fun equals(other: Any?): Boolean {
        return other is IVROpsResourceType && adapterKind == other.adapterKind && resourceKind == other.resourceKind
    }
}
