/*
 * Fetches one page as a JSON object, building its path from page and pageSize.
 */
package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode

internal suspend fun VROpsClient.pagedJsonObject(page: Int, path: String, pageSize: Int): ObjectNode{
    val pagePath = path.addPaging(page, pageSize)
    return getJsonObject(pagePath)
}
