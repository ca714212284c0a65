/*
 * Implements SimpleLogger by printing every message to standard output whatever its level, so all
 * six levels behave identically. The two-argument variants also print the throwable's localized
 * message and then its stack frames in red. A null throwable, or one with no localized message,
 * prints the line "null" and no frames.
 */
package com.garterel.domainsplice.helper

object StdOutLogger : SimpleLogger {
    override fun debug(message: Any?) {
        println(message)
    }

    override fun debug(message: Any?, t: Throwable?) {
        println(message)
        println(t?.localizedMessage)
        printStackTrace(t?.stackTrace)
    }

    override fun error(message: Any?) {
        println(message)
    }

    override fun error(message: Any?, t: Throwable?) {
        println(message)
        println(t?.localizedMessage)
        printStackTrace(t?.stackTrace)
    }

    override fun fatal(message: Any?) {
        println(message)
    }

    override fun fatal(message: Any?, t: Throwable?) {
        println(message)
        println(t?.localizedMessage)
        printStackTrace(t?.stackTrace)
    }

    override fun info(message: Any?) {
        println(message)
    }

    override fun info(message: Any?, t: Throwable?) {
        println(message)
        println(t?.localizedMessage)
        printStackTrace(t?.stackTrace)
    }

    override fun warn(message: Any?) {
        println(message)
    }

    override fun warn(message: Any?, t: Throwable?) {
        println(message)
        println(t?.localizedMessage)
        printStackTrace(t?.stackTrace)
    }

    override fun trace(message: Any?) {
        println(message)
    }

    override fun trace(message: Any?, t: Throwable?) {
        println(message)
        println(t?.localizedMessage)
        printStackTrace(t?.stackTrace)
    }

    /**
     * Escape sequences that switch the terminal's foreground color to red and back to the default.
     */
    const val ANSI_RESET = "\u001B[0m"
    const val ANSI_RED = "\u001B[31m"

    /**
     * Each frame gets its own reset code so the red does not carry over into later output. A null
     * array prints nothing.
     */
    private fun printStackTrace(stackTraceElements: Array<out StackTraceElement>?) {
        stackTraceElements?.forEach {
            println("$ANSI_RED$it$ANSI_RESET")
        }
    }
}
