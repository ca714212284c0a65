/*
 * Builds shell command lines that run the ops-cli Python tool to import or delete dashboards and
 * reports, and reports each outcome as a Boolean. The install base and the interpreter come from a
 * system property and an environment variable. When either is missing, a fixed fallback is used
 * and a warning is logged at construction. Each public method quotes its argument, runs the
 * command through the String.run extension in the tool's directory, logs the output at warn or
 * debug level, and turns any thrown exception into false.
 */
package com.garterel.domainsplice.helper

import com.vmware.vrops.logging.AdapterLoggerFactory
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * Wraps the pieces of ops-cli needed to install and delete dashboards and reports
 */
class OpsCliClient(loggerFactory: AdapterLoggerFactory?) {

    private val logger = loggerFactory?.getLogger(OpsCliClient::class.java)
    /**
     * Read from a JVM system property, while the interpreter path below comes from the process
     * environment.
     */
    private val aliveBase: String = System.getProperty("ALIVE_BASE") ?: kotlin.run {
        logger?.warn("ALIVE_BASE is not set")
        "/usr/lib/vmware-vcops"
    }
    private val pythonBin: String = System.getenv("VMWARE_PYTHON_3_BIN") ?: kotlin.run {
        logger?.warn("VMWARE_PYTHON_3_BIN is not set")
        "/usr/lib/vmware-python-3/bin/python"
    }
    /**
     * With the fallback base this resolves to /usr/lib/vmware-vcops/tools/opscli, the working
     * directory in which the relative script name ops-cli.py must be found.
     */
    private val opsCliPath = Paths.get(aliveBase, "tools", "opscli").toFile()
    private val opsCliUser = "admin"

    /**
     * Wraps the value in single quotes for sh and rewrites each embedded quote as quote,
     * backslash-quote, quote, so O'Brien becomes 'O'\''Brien' and reaches the tool as one
     * unchanged word.
     */
    private fun quoteArgument(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private fun run(command: String, workingDirectory: File): CommandResult = command.run(workingDirectory)

    /**
     * Imports the dashboard and shares it with all users
     */
    fun installDashboard(dashboard: File) = try {
        // The file path is made absolute because the command runs in opsCliPath, not in the
        // caller's directory.
        val command = "$pythonBin ops-cli.py dashboard import " +
                "$opsCliUser ${quoteArgument(dashboard.absoluteFile.path)} --force --retry 1 --share allUsers"
        val output = run(command, opsCliPath)

        if (!output.success) {
            logger?.warn("Error installing dashboard ${dashboard.name}: ${output.output}")
        } else {
            logger?.debug("Successfully installed dashboard ${dashboard.name}")
            logger?.debug(output.output)
        }

        output.success

    } catch (ex: Exception) {
        // This also catches exceptions thrown after the process has started, such as exitValue
        // failing on a process still running when the timeout ends.
        logger?.warn("Error installing dashboard ${dashboard.name}: ${ex.message}")
        false
    }

    fun deleteDashboard(dashboardName: String) = try {
        val command = "$pythonBin ops-cli.py dashboard delete " +
                "$opsCliUser ${quoteArgument(dashboardName)} --force"
        val output = run(command, opsCliPath)

        if (!output.success) {
            logger?.warn("Error deleting dashboard $dashboardName: ${output.output}")
        } else {
            logger?.debug("Successfully deleted dashboard $dashboardName")
            logger?.debug(output.output)
        }

        output.success

    } catch (ex: Exception) {
        logger?.warn("Error deleting dashboard $dashboardName: ${ex.message}")
        false
    }

    fun installReport(report: File) = try {
        // Unlike the dashboard commands, the report commands pass no user argument.
        val command = "$pythonBin ops-cli.py report import " +
                "${quoteArgument(report.absoluteFile.path)} --force --retry 1"
        val output = run(command, opsCliPath)

        if (!output.success) {
            logger?.warn("Error installing report ${report.name}: ${output.output}")
        } else {
            logger?.debug("Successfully installed report ${report.name}")
            logger?.debug(output.output)
        }

        output.success

    } catch (ex: Exception) {
        logger?.warn("Error installing report ${report.name}: ${ex.message}")
        false
    }

    fun deleteReport(reportName: String) = try {
        val command = "$pythonBin ops-cli.py report delete " +
                "${quoteArgument(reportName)} --force"
        val output = run(command, opsCliPath)

        if (!output.success) {
            logger?.warn("Error deleting report $reportName: ${output.output}")
        } else {
            logger?.debug("Successfully deleted report $reportName")
            logger?.debug(output.output)
        }

        output.success

    } catch (ex: Exception) {
        logger?.warn("Error deleting report $reportName: ${ex.message}")
        false
    }
}

/**
 * The command is run by sh, so arguments quoted with quoteArgument are kept together.
 */
fun String.run(workingDirectory: File, timeoutInSeconds: Long = 60): CommandResult {
    // Declared outside the try so the IOException handler can still read stderr if the process did
    // start.
    var process: Process? = null
    return try {
        process = ProcessBuilder("sh", "-c", this)
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .directory(workingDirectory)
            .start()

        // The Boolean that waitFor returns is ignored, so an unfinished process shows up only when
        // exitValue is read.
        process.waitFor(timeoutInSeconds, TimeUnit.SECONDS)

        if (process.exitValue() == 0) {
            CommandResult(true, process.inputStream.bufferedReader().readText())
        } else {
            CommandResult(false, process.inputStream.bufferedReader().readText() + " " + process.errorStream.bufferedReader().readText())
        }
    } catch (e: IOException) {
        // If the process never started, the exception's message becomes the output.
        CommandResult(false, process?.errorStream?.bufferedReader()?.readText() ?: e.localizedMessage)
    }
}
