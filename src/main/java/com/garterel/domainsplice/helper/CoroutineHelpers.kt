/*
 * Runs map, mapNotNull, flatMap and associate over an Iterable concurrently: each element's
 * transform gets its own async coroutine named scopeName, in a scope built on the caller's
 * context, and the results are awaited and combined afterwards.
 */
package com.garterel.domainsplice.helper

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Performs an asynchronous scope constrained map.
 */
suspend inline fun <T, R> Iterable<T>.asyncMap(scopeName: String, crossinline transform: suspend CoroutineScope.(T) -> R): List<R> {
    // Wrapping the caller's context keeps its Job, so each async becomes a child of the calling
    // coroutine.
    val scope = CoroutineScope(coroutineContext)
    val context = CoroutineName(scopeName)
    // Every element is launched before any await, so transforms run concurrently, yet results keep
    // input order.
    return map {
        scope.async(context) { transform(it) }
    }.awaitAll()
}

/**
 * Performs an asynchronous scope constrained mapNotNull.
 */
suspend inline fun <T, R : Any> Iterable<T>.asyncMapNotNull(scopeName: String, crossinline transform: suspend CoroutineScope.(T) -> R?): List<R> {
    val scope = CoroutineScope(coroutineContext)
    val context = CoroutineName(scopeName)
    return map {
        // Nulls are dropped only after awaiting, leaving non-null results in element order.
        scope.async(context) { transform(it) }
    }.mapNotNullTo(mutableListOf()) { it.await() }
}

/**
 * Performs an asynchronous scope constrained flatMap.
 */
suspend inline fun <T, R> Iterable<T>.asyncFlatMap(scopeName: String, crossinline transform: suspend CoroutineScope.(T) -> List<R>): List<R> {
    val scope = CoroutineScope(coroutineContext)
    val context = CoroutineName(scopeName)
    return map {
        scope.async(context) { transform(it) }
    }.flatMapTo(mutableListOf()) { it.await() }
}

/**
 * Performs an asynchronous scope constrained associate.
 */
suspend inline fun <T, K, V> Iterable<T>.asyncAssociate(scopeName: String, crossinline transform: suspend CoroutineScope.(T) -> Pair<K, V>): Map<K, V> {
    val scope = CoroutineScope(coroutineContext)
    val context = CoroutineName(scopeName)
    // When two pairs share a key, the later element's value wins, since associateTo overwrites.
    return map {
        scope.async(context) { transform(it) }
    }.associateTo(mutableMapOf()) { it.await() }
}
