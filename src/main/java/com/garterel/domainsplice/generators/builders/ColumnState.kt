/*
 * Builds a widget state whose key joins the prefix, dashboard id and widget id with underscores,
 * and whose value packs the column list into nested URL-encoded text.
 */
package com.garterel.domainsplice.generators.builders

import java.net.URLEncoder

class ColumnState(private val keyPrefix: String, private val fields: List<ColumnField>) : State {
    override fun getKey(dashboardId: String, widgetId: String): String {
        return "${keyPrefix}_${dashboardId}_$widgetId"
    }

    override fun getEncodedValue(): String {
        // Each level is encoded again: a field segment once, the "a:" list once more, and the
        // whole "o:columns=" value once more, so a colon inside an id is encoded four times (":" →
        // "%3A" → "%253A" → "%25253A" → "%2525253A").
        return URLEncoder.encode("o:columns=" + URLEncoder.encode("a:" + fields.joinToString("^") { field->
            val id = "o:id=s" + URLEncoder.encode(":", ENCODING) + field.id
            val hidden = if (field.hidden) {
                "^hidden=b" + URLEncoder.encode(":", ENCODING) + "1"}
            else ""
            val width = if (field.width != null) {
                "^width=n" + URLEncoder.encode(":", ENCODING) + field.width.toString()}
            else ""

            URLEncoder.encode(id + hidden + width, ENCODING)
        }, ENCODING), ENCODING)
    }
}
