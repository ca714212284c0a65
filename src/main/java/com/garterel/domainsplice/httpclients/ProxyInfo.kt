package com.garterel.domainsplice.httpclients

/**
 * This class contains all the information on the http client's proxy.
 */
data class ProxyInfo(
    val useProxy: Boolean = false,
    val proxyAddress: String = "",
    val proxyPort: Int = 0,
    val username: String = "",
    val password: String = "",
    val mode: SSLMode = SSLMode.NO_SSL
)

val noProxy = ProxyInfo()
