package com.garterel.domainsplice.httpclients

import io.ktor.client.call.TypeBase

/**
 * Type token for Ktor: subclassing TypeBase keeps the generic type argument
 * available at runtime, so a generic response type such as ApiResponse<MyClass>
 * can be resolved including its type parameter.
 */
internal open class GetTypeToken<T> : TypeBase<T>()
