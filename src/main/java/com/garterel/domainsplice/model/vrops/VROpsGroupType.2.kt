package com.garterel.domainsplice.model.vrops

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Helper extension function on ObjectNode that parses out the Resource Group Types
 */
fun ObjectNode.getVROpsGroupTypes(logger: SimpleLogger? = null): List<VROpsGroupType> {
    // A missing or non-array "groupTypes" gives an empty list instead of an exception. Inside, one
    // malformed entry is logged and skipped while the rest are still parsed.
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
 * Class used to represent Group Resources from Aria Operations
 */
data class VROpsGroupType(val groupType: String) : IVROpsResourceType {

    /**
     * Group types always report "Container" as their adapter kind. VROpsResourceTypeDeserializer
     * rejects that kind, which keeps the two classes apart.
     */
    override val adapterKind: String
        get() = "Container"
    override val resourceKind: String
        get() = this.groupType

    override fun toString(): String {
        return "$adapterKind::$resourceKind"
    }

    override fun hashCode(): Int {
        return resourceKind.hashCode() * adapterKind.hashCode()
    }

    /**
     * This matches any IVROpsResourceType with equal kinds. So VROpsResourceType("Container", x)
     * equals VROpsGroupType(x), and the hash formula must stay identical in both classes.
     */
    override fun equals(other: Any?): Boolean {
        return other is IVROpsResourceType && other.adapterKind == this.adapterKind && other.resourceKind == this.resourceKind
    }

}
