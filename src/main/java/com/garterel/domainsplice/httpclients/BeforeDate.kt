/*
 * Renders a filter clause that matches rows whose column is at or before the given instant,
 * formatted in UTC.
 */
package com.garterel.domainsplice.httpclients

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class BeforeDate(val column: String, val endDate: Instant) : Filter() {
    private val date = DateTimeFormatter.ofPattern("yyyy-MM-dd ").withZone(ZoneId.of("UTC"))
    private val time = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.of("UTC"))

    override fun toString(): String {
        // Unlike the strict > of AfterDate, this uses <=, so a row stamped exactly at endDate is
        // included. The date and the time are separated by two spaces.
        return "$column<=javascript:'${date.format(endDate)} ${time.format(endDate)}'"
    }
}
