package com.garterel.domainsplice.httpclients

/**
 * Settings for a connection pool. The per-route limit defaults to the overall maximum, and the
 * timeout is a Long that defaults to 20000.
 */
data class ConnectionConfiguration(
    val maxConnections: Int = 100,
    val requestTimeout: Long = 20_000,
    val maxConnectionPerRoute: Int = maxConnections,
    val maxRetries: Int = 2,

)
