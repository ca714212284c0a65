package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Make the post call for one page of a paged vROPS request
 *
 * @param item the page number to request
 * @param path the api path that will be made
 * @param pageSize the number of rows that each page will return
 * @param jsonBody the body of the payload
 * @return the ObjectNode parsed from the response of that page
 */
suspend fun VROpsClient.postPagedJsonObjectPage(item: Any?, path: String, pageSize: Int, jsonBody: ObjectNode): ObjectNode {
    // A null or non-numeric item makes this cast throw; fractions are truncated, so 2.7 requests
    // page 2.
    val page = (item as Number).toInt()
    val url = path.addPaging(page, pageSize)
    return this.postJsonObject(url, jsonBody)
}
