/*
 * Contract for a named dashboard that writes itself to a stream, taking identifiers from the
 * supplied generator.
 */
package com.garterel.domainsplice.generators.dashboard

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration

import java.io.OutputStream

interface IDashboardTemplate {
    val name: String
    val configuration: DomainSpliceConfiguration

    fun generate(stream: OutputStream, generateUuid: () -> String)
}
