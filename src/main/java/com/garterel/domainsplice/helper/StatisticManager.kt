package com.garterel.domainsplice.helper

import com.garterel.domainsplice.model.vrops.VROpsDoubleMetric
import com.vmware.vrops.logging.AdapterLoggerFactory
import java.util.concurrent.TimeUnit

/**
 * Class that keeps and tracks all statistics for sync cycle
 *
 * @param loggerFactory vROps logger used to write statistics to logs
 *
 */
class StatisticManager(loggerFactory: AdapterLoggerFactory?) {

    /**
     * With a null factory this logs to standard output.
     */
    private val logger = loggerFactory.makeLogger(javaClass.name)

    /**
     * Grouped statistics for the entire sync cycle. Statistics of every timed group are combined
     * into this set when the group is stopped.
     */
    val collectionStats = mutableSetOf<Statistic>()

    /**
     * Logs an entry in the log about the start of the current process and creates a timer
     * that can be used to collect statistics before stopping and committing the end time.
     */
    fun start(label: String) = TimedStatisticGroup(logger, this, label)

    /**
     * Logs an entry in the log about the start of the current process and creates a timer
     * that can be used to collect statistics before stopping and committing the end time.
     *
     * Takes in a lambda with the timer as receiver to run arbitrary logic and modify the
     * statistics for the current block; the timer is stopped when the block finishes.
     *
     * Example:
     * ```kotlin
     *     time("Process Example 1") {
     *         withStatistics(Statistic("Stat With Number", 4, listOf("Example")))
     *         withStatistics(Statistic("Stat With Single Value List", (1..5).toList(), listOf("Example")))
     *     }
     * ```
     *
     * @param block timed logic to run
     * @return whatever T is returned in the given block
     */
    fun <T> time(label: String, block: TimedStatisticGroup.() -> T) = start(label).use(block)

    /**
     * Logs an entry in the log about the end of this process and tells the timer to commit the end
     * statistics
     */
    fun stop(timer: TimedStatisticGroup) {
        timer.stop()
    }

    /**
     * Class that holds statistics and an end time for when the process is finished
     */
    class TimedStatisticGroup internal constructor(
        private val logger: SimpleLogger,
        private val statisticManager: StatisticManager,
        private val label: String,
        private val startTime: Long = System.nanoTime()
    ) : AutoCloseable {

        /**
         * Announces the start on construction, so start() both creates and logs.
         */
        init {
            logger.info("${star("Starting ${label}")}")
        }

        /**
         * A set, so statistics with the same groups and label merge instead of repeating.
         */
        internal val stats = mutableSetOf<Statistic>()

        /**
         * Commits given statistics to the timer so they will show up in the end of process log as
         * well as the collection stats for the entire sync cycle.
         */
        fun withStatistics(vararg statistics: Statistic) {
            stats.addStats(statistics.toList())
        }

        /**
         * Commits given statistics to the timer so they will show up in the end of process log as
         * well as the collection stats for the entire sync cycle.
         */
        fun withStatistics(statistics: Collection<Statistic>) {
            stats.addStats(statistics)
        }

        /**
         * Finishes the current process and commits all statistics which have been set for the
         * current timer.
         */
        override fun close() {
            stop()
        }

        fun stop() {
            // startTime defaults to construction time, so this covers everything from start() to
            // stop().
            val time = System.nanoTime() - startTime

            // The value is a readable string, which the default toMetric would turn into null. The
            // custom metric ignores it and reports seconds to the millisecond: 1_234_567_890 ns
            // becomes 1234 ms, or 1.234.
            withStatistics(
                Statistic(
                    label = "$label Duration", value = humanReadableDuration(time),
                    // Reported as a duration metric in seconds under its own key
                    toMetric = { value -> VROpsDoubleMetric("Statistics|Collection Duration|$label (s)", TimeUnit.NANOSECONDS.toMillis(time).toDouble() / 1000) }
                )
            )

            logger.debug("${star("$label Statistics")}")
            writeStats(stats).forEach { logger.info(it) }
            logger.info("${star("Finished ${label}")}")
            logger.info("")

            // String durations do not combine, and addStat makes the new stat the receiver, so a
            // later group with the same label replaces the earlier duration.
            statisticManager.collectionStats.addStats(stats)
        }

        companion object {
            /**
             * Example: star("Starting Sync", 20) gives "* Starting Sync ****". Longer labels are
             * not cut.
             */
            private fun star(label: String, length: Int = 80): String =
                "* $label ".padEnd(length, '*')

            /**
             * Example: 125_300_000_000 ns gives "2 m 5 s 300 ms". Seconds appear as 0 once minutes
             * are shown, and times under a second give only "450 ms".
             */
            private fun humanReadableDuration(nanos: Long): String {
                val minutes = TimeUnit.NANOSECONDS.toMinutes(nanos)
                val minutesRemainder = nanos - TimeUnit.MINUTES.toNanos(minutes)
                val seconds = TimeUnit.NANOSECONDS.toSeconds(minutesRemainder)
                val secondsRemainder = minutesRemainder - TimeUnit.SECONDS.toNanos(seconds)
                val milliseconds = TimeUnit.NANOSECONDS.toMillis(secondsRemainder)

                val minutesString = if (minutes > 0) "$minutes m " else ""
                val secondsString = if (minutes > 0 || seconds > 0) "$seconds s " else ""
                val millisecondsString = "$milliseconds ms"

                return "$minutesString$secondsString$millisecondsString"
            }

            private fun writeStats(stats: Collection<Statistic>): List<String> {
                // No stats give no lines. Padding to the longest label plus 5 (four for the "  - "
                // prefix, one space) lines up the colons.
                val maxLabelLength = stats.maxByOrNull { it.logLabelForStat.length }?.logLabelForStat?.length
                    ?: return emptyList()

                return stats.map {
                    "  - ${it.logLabelForStat}".padEnd(maxLabelLength + 5, ' ') + ": ${it.value}"
                }
            }
        }
    }
}
