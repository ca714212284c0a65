/*
 * Renders a filter clause that matches rows whose column is strictly later than the given instant,
 * formatted in UTC.
 */
package com.garterel.domainsplice.httpclients

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class AfterDate(val column: String, private val startDate: Instant) : Filter() {
    private val date = DateTimeFormatter.ofPattern("yyyy-MM-dd ").withZone(ZoneId.of("UTC"))
    private val time = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.of("UTC"))

    override fun toString(): String {
        // The date pattern ends with a space and the template adds another, so the date and the
        // time appear separated by two spaces inside the quotes.
        return "$column>javascript:'${date.format(startDate)} ${time.format(startDate)}'"
    }
}
