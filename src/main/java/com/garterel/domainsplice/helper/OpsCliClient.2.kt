package com.garterel.domainsplice.helper

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

data class CommandResult(val success: Boolean, val output: String)

/**
 * The command is split on every single whitespace character, so quoted arguments are not kept
 * together and repeated spaces produce empty arguments.
 */
fun String.run(workingDirectory: File, timeoutInSeconds: Long = 60): CommandResult {
    var process: Process? = null
    return try {
        process = ProcessBuilder(*split(Regex("\\s")).toTypedArray())
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .directory(workingDirectory)
            .start()

        process.waitFor(timeoutInSeconds, TimeUnit.SECONDS)

        if (process.exitValue() == 0) {
            CommandResult(true, process.inputStream.bufferedReader().readText())
        } else {
            CommandResult(false, process.inputStream.bufferedReader().readText() + " " + process.errorStream.bufferedReader().readText())
        }
    } catch (e: IOException) {
        // process is still null when start() itself failed, so the exception message is the only
        // output available then.
        CommandResult(false, process?.errorStream?.bufferedReader()?.readText() ?: e.localizedMessage)
    }
}
