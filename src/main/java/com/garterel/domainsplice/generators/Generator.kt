/*
 * Generates resource-kind metrics, dashboards and reports when the adapter configuration enables
 * them. Dashboards and reports are installed through OpsCliClient, and older files left in their
 * directories are uninstalled and deleted. After each generator writes its files,
 * findOutdatedFiles compares the directory's contents with the files just produced to decide what
 * to remove. Permission and missing-directory failures become exceptions whose message names the
 * advanced setting to disable. Because those helpers throw, one failing block stops every block
 * after it.
 */
package com.garterel.domainsplice.generators

import com.garterel.domainsplice.DomainSplicePaths
import com.garterel.domainsplice.configuration.AdapterConfiguration
import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.generators.dashboard.DashboardGenerator
import com.garterel.domainsplice.generators.reports.ReportGenerator
import com.garterel.domainsplice.generators.reskndmetrics.ResKndMetricGenerator
import com.garterel.domainsplice.helper.OpsCliClient
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException

fun generateRequestedSupplementalFiles(
    loggerFactory: AdapterLoggerFactory?,
    configuration: DomainSpliceConfiguration,
    adapterConfigDefinition: AdapterConfiguration
) {
    // With a null factory the logger is null, so the installs and deletes still run but nothing is
    // logged.
    val logger = loggerFactory?.getLogger("generateRequestedSupplementalFiles")
    val opsCliClient = OpsCliClient(loggerFactory)

    // Resource-kind metrics have no flag of their own: they use uploadDashboards and are generated
    // before the dashboard block runs.
    if (adapterConfigDefinition.uploadDashboards) {
        try {
            ResKndMetricGenerator(configuration, DomainSplicePaths.RESKNDMETRICS_PATH).createResKndMetrics()
        }  catch (e: AccessDeniedException) {
            accessDeniedException("reskindmetrics", DomainSplicePaths.RESKNDMETRICS_PATH, "upload_dashboards")
        } catch (e: FileNotFoundException) {
            if (e.message?.contains("Permission denied") ?: false) {
                accessDeniedException("reskindmetrics", DomainSplicePaths.RESKNDMETRICS_PATH, "upload_dashboards")
            } else {
                fileNotFoundException("reskindmetrics", DomainSplicePaths.RESKNDMETRICS_PATH, "upload_dashboards")
            }
        }
    }

    if (adapterConfigDefinition.uploadDashboards) {
        try {
            val dashboardGenerator = DashboardGenerator(configuration, DomainSplicePaths.DASHBOARD_PATH)
            val dashboards = dashboardGenerator.createDashboards().map { dashboardGenerator.getDashboardFile(it) }
            // This check runs after createDashboards has written the new files, so they are
            // excluded by canonical path. For example, if the directory holds a.json and b.json
            // and only a.json was generated, b.json is returned as outdated.
            val existingDashboards = findOutdatedFiles(DomainSplicePaths.DASHBOARD_PATH, dashboards)

            dashboards.forEach {
                logger?.info("Installing dashboard $it")
                // All new dashboards are installed before any outdated one is removed.
                opsCliClient.installDashboard(it)
            }

            existingDashboards.forEach {
                logger?.info("Deleting dashboard $it")
                // The dashboard is removed by name through the CLI before its local file is
                // deleted; the boolean result of delete() is ignored.
                opsCliClient.deleteDashboard(dashboardGenerator.getDashboardName(it))
                it.delete()
            }
        } catch (e: AccessDeniedException) {
            accessDeniedException("dashboards", DomainSplicePaths.DASHBOARD_PATH, "upload_dashboards")
        } catch (e: FileNotFoundException) {
            if (e.message?.contains("Permission denied") ?: false) {
                accessDeniedException("dashboards", DomainSplicePaths.DASHBOARD_PATH, "upload_dashboards")
            } else {
                fileNotFoundException("dashboards", DomainSplicePaths.DASHBOARD_PATH, "upload_dashboards")
            }
        }
    }

    if (adapterConfigDefinition.uploadReports) {
        try {
            val reportGenerator = ReportGenerator(configuration, DomainSplicePaths.REPORTS_PATH)
            val reports = reportGenerator.createReports().map { reportGenerator.getReportFile(it) }
            val existingReports = findOutdatedFiles(DomainSplicePaths.REPORTS_PATH, reports)

            reports.forEach {
                logger?.info("Installing report $it")
                opsCliClient.installReport(it)
            }

            existingReports.forEach {
                logger?.info("Deleting report $it")
                opsCliClient.deleteReport(reportGenerator.getReportName(it))
                it.delete()
            }
        } catch (e: AccessDeniedException) {
            accessDeniedException("reports", DomainSplicePaths.REPORTS_PATH, "upload_reports")
        } catch (e: FileNotFoundException) {
            // A permission denied error can surface as a FileNotFoundException, recognisable only by its message
            if (e.message?.contains("Permission denied") ?: false) {
                accessDeniedException("reports", DomainSplicePaths.REPORTS_PATH, "upload_reports")
            } else {
                fileNotFoundException("reports", DomainSplicePaths.REPORTS_PATH, "upload_reports")
            }
        }
    }
}

/**
 * This function always throws even though it is declared to return Unit. A call inside a catch
 * block therefore ends generateRequestedSupplementalFiles, and the blocks after it do not run.
 */
fun accessDeniedException(uploadType: String, path: String, paramToDisable: String) {
    throw Exception(
        "Cannot upload $uploadType because the adapter user doesn't have access to the directory '$path'. If " +
        "these files are desired, change the permissions on this directory. Otherwise, disable $paramToDisable " +
        "in the advanced configuration."
    )
}

/**
 * Like accessDeniedException, this always throws. It covers a FileNotFoundException whose message
 * does not mention a denied permission.
 */
fun fileNotFoundException(uploadType: String, path: String, paramToDisable: String) {
    throw Exception("Cannot upload $uploadType because the adapter user a directory in the path '$path' does not exist. " +
            "If these files are desired, change the permissions create this directory and validate the adapter user has permissions to " +
            "access it. Otherwise, disable $paramToDisable in the advanced configuration."
    )
}


// Files directly in rootDir that are not among currentFiles, compared by canonical path
fun findOutdatedFiles(rootDir: String, currentFiles: Collection<File>): List<File> =
    if (File(rootDir).isDirectory) {
        // Canonical paths make relative, absolute and symlinked forms of the same file compare
        // equal.
        currentFiles
            .map { it.canonicalFile }
            .let { currentFiles ->
                (File(rootDir).listFiles()?.map { it.canonicalFile } ?: emptyList()).filterNot {
                    currentFiles.contains(it)
                }
            }
    } else {
        // When rootDir is missing or is not a directory, no file is reported as outdated.
        emptyList()
    }
