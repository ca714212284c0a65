/*
 * Contract for a named report, built from the configuration, that writes its XML output to a
 * caller-supplied stream.
 */
package com.garterel.domainsplice.generators.reports

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import java.io.OutputStream

interface IReport {
    val name: String
    val configuration: DomainSpliceConfiguration

    fun generate(xmlStream: OutputStream)
}
