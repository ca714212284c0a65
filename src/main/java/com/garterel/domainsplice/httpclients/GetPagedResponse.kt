/*
 * Merges a paged listing into one object: the given response is page zero and supplies the total,
 * later pages are fetched concurrently in the caller's context, and each page's array under the
 * key is joined in order.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.helper.jsonArray
import com.garterel.domainsplice.helper.jsonObject
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ktor.client.features.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Get paged data from response: the first page comes from the response itself,
 * the remaining pages are fetched concurrently and merged under [pagedArrayKey].
 */
suspend fun ServiceNowClient.getPagedResponse(response: HttpResponse, pageSize: Int, path: String, pagedArrayKey: String) : ObjectNode {
    // Any status of 300 or more is thrown before the body is read.
    if (response.status.value >= 300) throw ResponseException(response)

    val total = response.headers.get("X-Total-Count")?.toInt() ?: pageSize

    val page0 = jsonObject(response.readText())

    // Pages still needed after page zero, e.g. total 250 with pageSize 100 gives ceil(1.5) = 2; a
    // missing header gives 0.
    val numberOfPages = ceil(
        (total - min(pageSize, total)).toDouble() / pageSize
    ).roundToInt()

    val currentScope = CoroutineScope(coroutineContext)
    val deferredItems = (1..numberOfPages).map { index ->
            currentScope.async(CoroutineName("Get Paged $path")) {
                this@getPagedResponse.getJsonObject(path.addPaging(index, pageSize))
            }
        }
    // awaitAll keeps index order, so the items stay in page order.
    val awaited = deferredItems.awaitAll()
    val list = mutableListOf(page0)
    list.addAll(awaited)
    return jsonObject(mapOf(pagedArrayKey to jsonArray(list.flatMap { it[pagedArrayKey] })))
}
