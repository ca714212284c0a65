package com.garterel.domainsplice.collection.alerting

import com.garterel.pendant.JsonObject

/**
 * Get the value of an element in a json object when said object is of the form:
 *  elementName: string value
 *
 * @property json The json object to find the element within
 * @property element The name of the element to find within the json object
 */
internal class ElementString(private val json: JsonObject, private val element: String): () -> String {
    /**
     * This reads only one level deep, so the element must hold the string directly rather than an
     * object.
     */
    override fun invoke(): String = json.dig(element).asString()
}
