package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

/**
 * Makes a post request with the given vrops client, the path will be joined to the base URL to create the full url
 * 
 * @param path the path that will be joined to the base URL
 * @param jsonBody the json object which will be posted
 * @return the response body read as [T]
 */
suspend inline fun <reified T> VROpsClient.executePost(path: String, jsonBody: ObjectNode): T {
    val url = joinPathToBaseUrl(this.url, path)

    return this.client.post<T>(url) {
        accept(ContentType.Application.Json)
        // The token is sent under the vRealizeOpsToken scheme, not Bearer.
        header("Authorization", "vRealizeOpsToken " + this@executePost.token)
        header("X-vRealizeOps-API-use-unsupported", true)
        // A new Jackson mapper serializes the body on every call.
        val json = jacksonObjectMapper().writeValueAsString(jsonBody)
        // TextContent sends the serialized string unchanged, labelled as JSON.
        body = TextContent(json, ContentType.Application.Json)
    }
}
