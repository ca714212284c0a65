/*
 * Contract for widget state entries: a per-widget key and an encoded value; ENCODING names the
 * charset that implementations use for URL encoding.
 */
package com.garterel.domainsplice.generators.builders

internal const val ENCODING = "UTF-8"

interface State {
    fun getKey(dashboardId: String, widgetId: String): String
    fun getEncodedValue(): String
}
