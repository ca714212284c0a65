/*
 * Ensures the output directory exists, then writes the KPI metric file into it, named after the
 * file's name property plus .xml.
 */
package com.garterel.domainsplice.generators.reskndmetrics

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.reskndmetrics.templates.KpiReskndMetricFile
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

class ResKndMetricGenerator(
    val configuration: DomainSpliceConfiguration,
    private val outDirectory : String
) {

    // Top Level
    fun createResKndMetrics() {
        val resKindMetricsDir = File(outDirectory)
        // Also creates missing parent directories and does not fail when the directory already
        // exists, so reruns succeed.
        Files.createDirectories(resKindMetricsDir.toPath())

        val kpis = KpiReskndMetricFile(configuration)

        writeToFile(resKindMetricsDir, kpis)
    }


    // Mid Level

    private fun writeToFile(resKindMetricsDir: File, resKindMetricsFile: IReskndMetricFile) {
        val file = File(resKindMetricsDir, "${resKindMetricsFile.name}.xml")

        // use closes the stream even if generate throws, and an existing file of the same name is
        // overwritten.
        FileOutputStream(file).use { fileStream ->
            resKindMetricsFile.generate(fileStream)
        }

    }
}
