/*
 * Widget state keyed by prefix, dashboard id and widget id; its value URL-encodes "s:" plus the
 * layout, so TREE gives s%3ArelationshipTree.
 */
package com.garterel.domainsplice.generators.builders

import java.net.URLEncoder

class EnvironmentState(private val keyPrefix: String, private val layout: EnvironmentLayout): State {
    override fun getKey(dashboardId: String, widgetId: String): String {
        return "${keyPrefix}_${dashboardId}_$widgetId"
    }

    override fun getEncodedValue(): String {
        return URLEncoder.encode("s:$layout", ENCODING)
    }
}
