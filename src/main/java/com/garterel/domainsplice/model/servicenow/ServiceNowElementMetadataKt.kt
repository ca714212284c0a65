@file:JvmName("ServiceNowElementMetadataKt")

package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject

/**
 * Useful for parsing a json object into an [ElementMetadata] object.
 * In some cases a reference to the named object is desired.
 * In other cases when a reference cannot be found, a primitive can instead be specified.
 */
@Throws(ElementTypeException::class)
fun JsonObject.toElementType(elementName: String, referenceElement: String, typeElement: String, logger: SimpleLogger?): ElementMetadata {
    val referenceJsonElement: String? =
        try {
            // A missing reference is expected here. It is logged at info and falls through to the
            // type element.
            this.dig(referenceElement).asString()
        } catch (e: JsonException) {
            logger?.info("Could not retrieve element $elementName with reference $referenceElement from element ${this.toJson()}. Will attempt to use type.")
            null
        }
    // A blank reference counts as absent. A non-blank reference always wins, even when a type is
    // also present.
    return if (referenceJsonElement == null || referenceJsonElement.isBlank()) {
        val type: String =
            try {
                this.dig(typeElement).asString()
            } catch (e: JsonException) {
                val message = "Could not retrieve element $elementName with type reference $typeElement from element ${this.toJson()}. Cannot verify element metadata."
                logger?.warnAndDebug(message, e)
                // Only a missing type is fatal. The JsonException is kept as the cause.
                throw ElementTypeException(message, e)
            }
        ElementMetadata(elementName, Primitive(type))
    } else {
        ElementMetadata(elementName, Reference(referenceJsonElement))
    }
}
