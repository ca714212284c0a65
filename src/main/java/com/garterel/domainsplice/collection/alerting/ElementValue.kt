package com.garterel.domainsplice.collection.alerting

import com.garterel.pendant.JsonObject

/**
 * Get the value of an element from a json object where said json object element is of the form:
 *      elementName: {
 *              ...
 *              value: string value
 *              ...
 *      }
 *
 * @property json The json object to find the element within
 * @property element The name of the element to find within the json object
 */
internal class ElementValue(private val json: JsonObject, private val element: String): () -> String {
    /**
     * This reads the nested path element then value. ElementDisplayValue reads the sibling
     * display_value field of the same element.
     */
    override fun invoke(): String = json.dig(element, "value").asString()
}
