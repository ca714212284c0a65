package com.garterel.domainsplice.collection.alerting

import com.garterel.pendant.JsonObject

/**
 * Get the string value of an element from a json object when said element is of the form:
 *      elementName: {
 *              ...
 *              display_value: string value
 *              ...
 *      }
 *
 * @property json The json object to find the element within
 * @property element The name of the element to find within the json object
 */
internal class ElementDisplayValue(private val json: JsonObject, private val element: String): () -> String {
    /**
     * This reads the nested path element then display_value, not the element itself. ElementValue
     * reads the sibling value field instead.
     */
    override fun invoke(): String = json.dig(element, "display_value").asString()
}
