/*
 * Describes one metric XML file: its base name, its configuration, and generate, which writes the
 * file to a stream.
 */
package com.garterel.domainsplice.generators.reskndmetrics

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import java.io.OutputStream

interface IReskndMetricFile {

    val name : String
    val configuration: DomainSpliceConfiguration

    fun generate(xmlStream: OutputStream)
}
