package com.garterel.domainsplice.httpclients

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.coroutines.runBlocking
import kotlin.reflect.KProperty

class VROpsClient {

    class TokenDelegate<R>(private val client: HttpClient,
                           private val url:String,
                           val requestBody:R,
                           private val logger:Logger){

        // Acquires an auth token from the vROps suite API; failures are traced and rethrown.
        operator fun getValue(thisRef: Any?, property: KProperty<*>):String{
            // Nothing is cached: every read of the delegated property blocks the calling thread
            // until a new token request completes.
            return runBlocking {
                val acquireToken: suspend () -> String = {
                    try {
                        val urlString=joinPathToBaseUrl(url,"suite-api/api/auth/token/acquire")
                        client
                                .post<String>(urlString, {
                                    accept(ContentType.Application.Json)
                                    // requestBody is serialized to JSON on each call, and the raw
                                    // response text is returned as the token without parsing.
                                    body = TextContent(jacksonObjectMapper().writeValueAsString(requestBody),
                                            ContentType.Application.Json)
                                })
                    }catch (t:Throwable){
                        logger.trace(t.localizedMessage, t)
                        // Rethrown so a failed acquisition reaches the reader of the property
                        // instead of yielding a token.
                        throw t
                    }
                }
                acquireToken()
            }
        }

    }

}
