package com.garterel.domainsplice.httpclients

/**
 * This class contains all the information on the http client's proxy.
 */
data class ProxyInfo(
    val useProxy: Boolean = false,
    val hostName: String = "",
    val port: Int = 0,
    val username: String = "",
    val password: String = "",
    val sslMode: SSLMode = SSLMode.NO_SSL
)
