/*
 * Writes one orphans report per unique configured group into an output directory. Each file is
 * named with the URL-encoded report name, so getReportName can recover that name by decoding.
 */
package com.garterel.domainsplice.generators.reports

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.reports.templates.OrphansReport
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files

class ReportGenerator(val configuration: DomainSpliceConfiguration, outDirectory: String) {
    private val reportDir = File(outDirectory)

    fun createReports(): List<IReport> {
        // Creates the directory and any missing parents, and succeeds if they already exist.
        Files.createDirectories(reportDir.toPath())

        return configuration.uniqueGroups().map { OrphansReport(configuration, it).also(::writeToFile) }
    }

    /**
     * URL-encoding keeps characters such as '/' out of the file name; getReportName reverses this
     * encoding.
     */
    fun getReportFile(report: IReport) = File(reportDir, URLEncoder.encode(report.name, "UTF-8") + ".xml")

    fun getReportName(reportFile: File) : String {
        return URLDecoder.decode(reportFile.name.substringBeforeLast(".xml"), "UTF-8")
    }

    private fun writeToFile(report: IReport) {
        // use closes the stream even if generate throws, and the exception still propagates out of
        // createReports.
        FileOutputStream(getReportFile(report)).use { stream -> report.generate(stream) }
    }
}
